/*
 * Runs the app once under Robolectric, as a script in JUnit form. It resets AppHost, launches the
 * activity and keeps running started services until the track list has rows. It then idles the
 * main looper until the playlist image has a drawable, and prints each row's title. Last, it draws
 * the decor view into a bitmap and writes it as a PNG.
 */
package com.lorvivex.murottalalquran30juz;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the launcher activity under Robolectric, does the host's part
 * (runs the services it starts and the main looper) until the list and the playlist image show,
 * prints the titles the list shows and writes a PNG of the screen to target/screen.png. Not a test: surefire skips it
 * unless it is named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Resetting first drops services and broadcast receivers that an earlier test left in this
        // JVM.
        AppHost.reset();
        Audioplayer_1578956896_760c47ebd5_8a47823194 activity = AppHost.launch().get();
        // Up to 20 extra rounds are allowed, since the list fills only after services started by
        // earlier rounds have done their work.
        for (int round = 0; round < 20 && activity.trackList.getChildCount() == 0; round++) {
            AppHost.runStartedServices();
        }
        ImageView image = (ImageView) activity.findViewById(R.id.playlist_image);
        // Polls up to 100 times at 50 ms, about 5 seconds. The sleep gives work on other threads
        // time to post to the main looper before each idle.
        for (int round = 0; round < 100 && image.getDrawable() == null; round++) {
            Thread.sleep(50);
            AppHost.idleMain();
        }
        for (int i = 0; i < activity.trackList.getChildCount(); i++) {
            System.out.println(((TextView) activity.trackList.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the screen is drawn whole.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality 100 is passed, and PNG output is lossless either way.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
