/*
 * Opens the store page named by a string resource, building the URL form from what MarketLauncher
 * reports about the store that installed the app.
 */
package com.lorvivex.murottalalquran30juz;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1578956900_8e973e8a6b_13e6d8d121 {
	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1578956900_8e973e8a6b_13e6d8d121_sublink);
		
		if (MarketLauncher.isAmazonMarket()) {
			// Amazon Appstore link
			String productId = MarketLauncher.getAmazonProductId(link);
			// An empty product id shows a short toast instead of opening anything.
			if (productId.length() > 0) {
				MarketLauncher.openLink(context, "amzn://apps/" + productId, "http://www.amazon.com/gp/mas/dl/" + productId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLauncher.isAlternateMarket()) {
			String alternateLink = MarketLauncher.getAlternateMarketLink(context, link);
			// A null or empty alternate link does nothing and shows no message.
			if (alternateLink != null && !alternateLink.equals(""))
				MarketLauncher.openLink(context, alternateLink, alternateLink);
		} else {
			MarketLauncher.openLink(context, "market://" + link, ((link.startsWith("details?") || link.startsWith("developer?")) ? "http://play.google.com/store/apps/" : link.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/") + link);
		}
	}
}
