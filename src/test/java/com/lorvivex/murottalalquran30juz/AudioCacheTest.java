/*
 * Checks the audio download cache end to end under Robolectric. Each test drives the track list of
 * Audioplayer_1578956896_760c47ebd5_8a47823194 against a loopback HTTP server on port 8765, then
 * asserts on files on disk, cache item status, row labels, toasts, notifications and the local
 * broadcasts the cache sends. launch resets AppHost, clears the in-memory cache map and the static
 * loaded playlist, registers a receiver that logs every cache broadcast into broadcasts, and only
 * then starts the activity, so the launch's own broadcasts are logged too. Taps go through
 * clickControl, which also runs the services a tap starts, so each step has finished before the
 * next assertion.
 */
package com.lorvivex.murottalalquran30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.lorvivex.murottalalquran30juz.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Tests tap rows 0 and 1 and then look these URIs up in the cache service, so the screen's
     * first two tracks must have exactly these URIs.
     */
    private static final String JUZ1 = "http://localhost:8765/juz01.wav";
    private static final String JUZ2 = "http://localhost:8765/juz02.wav";
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds only the part of each action after its last dot, in arrival order; tests read the last
     * entry or search the whole list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Reassigned when a test launches the screen a second time, so helpers always act on the
     * newest activity.
     */
    private Audioplayer_1578956896_760c47ebd5_8a47823194 activity;

    @Before
    public void launch() throws Exception {
        AppHost.reset();
        // Passing null drops the map held in memory for the screen's cache file, as a new process
        // would have none; otherwise entries from an earlier test would carry into this one.
        AudioCacheService.putCacheMap(Audioplayer_1578956896_760c47ebd5_8a47823194.AUDIO_CACHE_FILENAME, null);
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            filter.addAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast." + action);
        }
        // IntentFilter matching fails if the intent carries a category the filter lacks. Adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through, and broadcasts with no category
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an action ending in "broadcast.DELETED" is logged as "DELETED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        activity = AppHost.launch().get();
    }

    @After
    public void stopServer() {
        // Null when a test never started a server, as in the capacity test, which needs no
        // network.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A RecyclerView binds no rows until it is measured and laid out, and findViewByPosition gives
     * null for an unbound row. The fixed 1000 by 3000 box binds the first rows, which is enough
     * for positions 0 to 2.
     */
    private View row(int position) {
        activity.trackList.measure(1000, 3000);
        activity.trackList.layout(0, 0, 1000, 3000);
        return activity.trackList.getLayoutManager().findViewByPosition(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Taps the cache button of a row and runs the services it started; assertions after this call
     * expect the requested download or delete to have completed.
     */
    private void clickControl(int position) throws Exception {
        row(position).findViewById(R.id.track_cache_control).performClick();
        AppHost.runStartedServices();
    }

    @Test
    public void downloadsAreCachedAndShownAndAskedAgainAnswerAlreadyInCache() throws Exception {
        server = AudioHost.start(8765);
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the progress extra of the download notification on each PROGRESS
                // broadcast, so the list shows what the notification held at that moment.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progressFilter);
        clickControl(0);
        clickControl(1);

        String path = activity.cacheService.getFilePath(JUZ1);
        // 16044 bytes is the whole file AudioHost.wav makes: a 44-byte header plus 8000 samples of
        // 2 bytes each.
        assertEquals(16044, new File(path).length());
        assertTrue(new File(activity.cacheService.getFilePath(JUZ2)).exists());
        // Row 0 shows its state, row 1 offers Delete because its file is cached, and row 2, never
        // tapped, still reads Not downloaded.
        assertEquals("Downloaded", text(0, R.id.track_cache_state));
        assertEquals("Delete", text(1, R.id.track_cache_control));
        assertEquals("Not downloaded", text(2, R.id.track_cache_state));
        // Exactly two entries means one progress broadcast per download, each seen when the
        // notification already showed the full 16044 bytes.
        assertEquals(List.of(16044, 16044), progress);

        // A request for a file already cached still returns true; the answer comes as an
        // ALREADY_IN_CACHE broadcast.
        assertTrue(activity.cacheService.requestDownload(JUZ1));
        AppHost.runStartedServices();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aDownloadCancelledMidwayEndsCancelledWithNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // A server of the test's own on the same port, so it can hold the body back until the
        // download has been cancelled.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 3 MiB (3 << 20 bytes) but writes only 1 MiB before waiting on the latch,
            // for at most 10 seconds. The download therefore stays in progress while the test
            // cancels it.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                // After the cancel the client may have closed the connection, so this write can
                // throw; the catch below absorbs that.
                out.write(new byte[2 << 20]);
            } catch (Exception e) {
                // The client went away after the cancel.
            }
        });
        server.start();
        row(0).findViewById(R.id.track_cache_control).performClick();
        // The download is delivered rather than run to the end, so it runs on its worker while the
        // test keeps control; the returned FileDownloader is kept to wait on that worker later.
        FileDownloader downloader = (FileDownloader) AppHost.deliver(shadowOf(application).getNextStartedService());
        // Polls for at most 200 rounds of 10 ms, about two seconds, and idles the main looper each
        // round so status changes posted by the worker reach the cache item.
        for (int i = 0; i < 200 && activity.cacheService.getCacheItem(JUZ1).status != CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            AppHost.idleMain();
        }
        assertEquals("Cancel", text(0, R.id.track_cache_control));

        // The same button now reads Cancel, so this second tap cancels the running download.
        clickControl(0);
        // Releasing the latch lets the server finish at once, so the worker's read ends rather
        // than waiting out the 10-second timeout.
        release.countDown();
        // The worker must finish first; the main looper is idled afterwards so the status and row
        // label it posts are applied.
        AppHost.idleWorker(downloader);
        AppHost.idleMain();

        assertEquals(CacheStatus.CANCELLED, activity.cacheService.getCacheItem(JUZ1).status);
        String path = activity.cacheService.getFilePath(JUZ1);
        assertFalse(new File(path).exists());
        // A cancelled download leaves neither the final file nor its .part file behind.
        assertFalse(new File(path + ".part").exists());
        assertEquals("Download", text(0, R.id.track_cache_control));
    }

    @Test
    public void aCachedFileIsDeletedAndWithNoConnectionNothingStarts() throws Exception {
        server = AudioHost.start(8765);
        clickControl(0);
        String path = activity.cacheService.getFilePath(JUZ1);

        // A second tap on a cached row deletes its file rather than downloading it again.
        clickControl(0);
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
        assertFalse(new File(path).exists());
        assertEquals("Download", text(0, R.id.track_cache_control));

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next tap must not start a download, and it leaves no download
        // notification behind.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickControl(0);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull("no download notification is left", shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The deleted item stays READY because the failed request never changed its status.
        assertEquals(CacheStatus.READY, activity.cacheService.getCacheItem(JUZ1).status);
    }

    @Test
    public void aServerErrorOrAnHtmlPageEndsInErrorWithItsMessage() throws Exception {
        server = AudioHost.start(8765);
        // juz31 is outside the 01 to 30 range AudioHost serves, so it answers 404, while the root
        // path answers an HTML index page.
        String missing = "http://localhost:8765/juz31.wav";
        String page = "http://localhost:8765/";
        activity.cacheService.requestDownload(missing);
        AppHost.runStartedServices();
        assertEquals(CacheStatus.ERROR, activity.cacheService.getCacheItem(missing).status);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));

        activity.cacheService.requestDownload(page);
        AppHost.runStartedServices();
        assertEquals(CacheStatus.ERROR, activity.cacheService.getCacheItem(page).status);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unacceptable MIME type text/html"));
        // Neither failed download may leave a file, whole or partial, in the cache folder.
        assertEquals(0, new File(activity.cacheService.getCachePath()).list().length);
    }

    @Test
    public void aTapPlaysACachedTrackAtOnceAndAnotherOnceDownloaded() throws Exception {
        server = AudioHost.start(8765);
        clickControl(0);
        // A tap on the row itself, not its cache button, asks for playback.
        row(0).performClick();
        Intent play = shadowOf(application).getNextStartedService();
        // Delivering the play intent gives the AudioService instance, whose player field lets the
        // test inspect the MediaPlayer shadow.
        MediaPlayer player = ((AudioService) AppHost.deliver(play)).player;
        AppHost.idleMain();
        // The player's source is the cached file path, not the track's URL.
        assertEquals(DataSource.toDataSource(activity.cacheService.getFilePath(JUZ1)), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        row(1).performClick();
        // Row 1 is not cached, so running the started services must download it first and only
        // then play it, from the new local path.
        AppHost.runStartedServices();
        assertTrue(activity.cacheService.isFileCached(JUZ2));
        assertEquals(DataSource.toDataSource(activity.cacheService.getFilePath(JUZ2)), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void theCacheIsSavedAndLoadedBackInANewProcess() throws Exception {
        server = AudioHost.start(8765);
        clickControl(0);
        // The screen closes, the cache service is destroyed and pending services run; the
        // assertion below expects the cache file to exist after these steps.
        activity.finish();
        AppHost.destroy(AudioCacheService.class);
        AppHost.runStartedServices();
        assertTrue(application.getFileStreamPath(Audioplayer_1578956896_760c47ebd5_8a47823194.AUDIO_CACHE_FILENAME).exists());

        // A new process: no map in memory.
        AudioCacheService.putCacheMap(Audioplayer_1578956896_760c47ebd5_8a47823194.AUDIO_CACHE_FILENAME, null);
        // Cleared so that a LOADED entry can come only from the new launch.
        broadcasts.clear();
        activity = AppHost.launch().get();

        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(activity.cacheService.isFileCached(JUZ1));
        assertEquals("Delete", text(0, R.id.track_cache_control));
    }

    @Test
    public void anotherCacheFileIsMergedAndADownloadForAnotherFileIsRecordedThere() throws Exception {
        server = AudioHost.start(8765);
        // A second map with capacity 10 and no listener, written to its own file to be merged.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath(JUZ2, "/elsewhere/juz02.wav");
        other.setItemFlag(JUZ2, true);
        other.write(application.getFileStreamPath("other.json"));

        // Loading another cache file merges its entries into the current map and deletes that
        // file, as the next three assertions show.
        activity.cacheService.requestLoad("other.json");
        AppHost.runStartedServices();
        assertTrue(activity.cacheService.isFileCached(JUZ2));
        assertEquals("/elsewhere/juz02.wav", activity.cacheService.getFilePath(JUZ2));
        assertFalse(application.getFileStreamPath("other.json").exists());

        // The download starts for the screen's cache; the cache file changes before it ends.
        activity.cacheService.requestDownload(JUZ1);
        // The started download is taken out before delivery so the current cache can change
        // between the request and the download.
        Intent download = shadowOf(application).getNextStartedService();
        activity.cacheService.setCurrentCache("other.json");
        AppHost.deliver(download);
        AppHost.runStartedServices();

        // Read straight from the screen's cache file: the finished download is recorded in the
        // cache it was requested for, not in other.json.
        AudioCacheMap saved = AudioCacheMap.read(
                application.getFileStreamPath(Audioplayer_1578956896_760c47ebd5_8a47823194.AUDIO_CACHE_FILENAME), 10);
        assertTrue(saved.isFileCached(JUZ1));
        assertTrue(new File(saved.getFilePath(JUZ1)).exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void downloadsIntoAFolderAreNamedAfterTheirUris() throws Exception {
        server = AudioHost.start(8765);
        File folder = new File(activity.cacheService.getCachePath());
        // TO_PATH here names an existing folder rather than a file, so the downloader must take
        // each file name from the last segment of its URI.
        folder.mkdirs();
        for (String uri : new String[] {JUZ1, JUZ2}) {
            Intent download = new Intent(application, FileDownloader.class);
            download.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", uri);
            download.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", folder.getPath());
            AppHost.idleWorker((FileDownloader) AppHost.deliver(download));
        }
        assertTrue(new File(folder, "juz01.wav").exists());
        assertTrue(new File(folder, "juz02.wav").exists());
    }

    @Test
    public void pastItsCapacityTheMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2 with a listener that records every eviction as its first and third arguments
        // joined by a space.
        AudioCacheMap map = new AudioCacheMap(2, (source, path, done) -> deleted.add(source + " " + done));
        File first = File.createTempFile("juz", ".wav");
        map.setFilePath("a", first.getPath());
        map.setItemFlag("a", true);
        map.setItemStatus("b", CacheStatus.QUEUED);
        // Adding c makes three entries in a map that holds two, so the oldest entry, a, is
        // dropped, and its file is deleted with it.
        map.setItemStatus("c", CacheStatus.QUEUED);

        assertFalse(map.containsItem("a"));
        assertTrue(map.containsItem("b") && map.containsItem("c"));
        assertFalse(first.exists());
        // The listener is called once, for a, with true as its third argument; b and c have no
        // files and no calls.
        assertEquals(List.of("a true"), deleted);
    }
}
