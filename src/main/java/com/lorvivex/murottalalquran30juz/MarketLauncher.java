/*
 * Holds which store this build targets and that store's app-link prefix as static settings. It
 * also turns a store "details?id=" link into a product id or an alternate-store link, and opens a
 * link with a fallback. A build for another store sets the static fields before any link is made.
 */
package com.lorvivex.murottalalquran30juz;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Which store this build is for, and opening store links. */
final class MarketLauncher {
    enum Market { GOOGLE_PLAY, AMAZON, ALTERNATE }

    /** The store this build is for; a build for another store sets it. */
    static Market market = Market.GOOGLE_PLAY;
    /** A build for the alternate store sets its link to an app, which ends with the product id. */
    static String alternateMarketLink = "";

    private MarketLauncher() {
    }

    static boolean isAmazonMarket() {
        return market == Market.AMAZON;
    }

    static boolean isAlternateMarket() {
        return market == Market.ALTERNATE;
    }

    /** The product id that a store link names (the id of a details?id= link), or "". */
    static String getAmazonProductId(String link) {
        String id = link.startsWith("details?") ? Uri.parse(link).getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    /** The alternate store's link to the app that a store link names, or "" when there is none. */
    static String getAlternateMarketLink(Context context, String link) {
        String productId = getAmazonProductId(link);
        // The prefix and the product id are joined as they are: with prefix "…/app/" and link
        // "details?id=abc" the result is "…/app/abc". If either part is empty, the result is "".
        return alternateMarketLink.length() > 0 && productId.length() > 0 ? alternateMarketLink + productId : "";
    }

    /** Views the uri, or the fallback when no activity can handle the uri. */
    static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
        }
    }
}
