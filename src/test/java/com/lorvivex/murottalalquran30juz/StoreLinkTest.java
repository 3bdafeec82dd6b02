/*
 * Checks the options-menu store link and the playlist image loaded through Glide. openStoreLink
 * fires the store_link item through the window and returns the data URI of the activity that was
 * started. MarketLauncher.market and alternateMarketLink are static, so the after hook restores
 * them, and clears the loaded playlist, before the next test.
 */
package com.lorvivex.murottalalquran30juz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String APP = "details?id=com.lorvivex.murottalalquran30juz";
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        AppHost.reset();
    }

    @After
    public void reset() {
        MarketLauncher.market = MarketLauncher.Market.GOOGLE_PLAY;
        MarketLauncher.alternateMarketLink = "";
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(null);
    }

    private String openStoreLink(Audioplayer_1578956896_760c47ebd5_8a47823194 activity) {
        // Dispatches the menu item as if it had been selected from the options panel, with no menu
        // shown.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.store_link, 0);
        return shadowOf(application).getNextStartedActivity().getDataString();
    }

    @Test
    public void menuOpensTheStoreLinkOfTheBuildsStore() throws Exception {
        Audioplayer_1578956896_760c47ebd5_8a47823194 activity = AppHost.launch().get();

        assertEquals("market://" + APP, openStoreLink(activity));
        MarketLauncher.market = MarketLauncher.Market.AMAZON;
        // Each market value gives its own link form, all ending in the package name.
        assertEquals("amzn://apps/com.lorvivex.murottalalquran30juz", openStoreLink(activity));
        MarketLauncher.market = MarketLauncher.Market.ALTERNATE;
        MarketLauncher.alternateMarketLink = "https://apps.example/app/";
        assertEquals("https://apps.example/app/com.lorvivex.murottalalquran30juz", openStoreLink(activity));

        // With no store app, only a browser: the web link.
        MarketLauncher.market = MarketLauncher.Market.GOOGLE_PLAY;
        String web = "http://play.google.com/store/apps/" + APP;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // Only the web link resolves, and checkActivities(true) makes starting an intent that
        // nothing resolves fail, so the store intent cannot start and the web link is opened.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(application).checkActivities(true);
        assertEquals(web, openStoreLink(activity));
    }

    @Test
    public void playlistImageLoadsThroughGlideWithTheModulesDecodeFormat() throws Exception {
        Audioplayer_1578956896_760c47ebd5_8a47823194 activity = AppHost.launch().get();
        ImageView image = (ImageView) activity.findViewById(R.id.playlist_image);
        // Glide loads the image asynchronously, so the test polls for at most 100 rounds of 50 ms,
        // about five seconds, idling the main looper each time.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            AppHost.idleMain();
        }

        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) image.getDrawable().getCurrent()).getBitmap().getConfig());
        // decodeFormat is a private field of Glide, read by reflection to check the format the
        // app's Glide module set.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(activity)));
    }
}
