/*
 * Checks the track info dialog under Robolectric. Tapping a row's info action shows title, artist,
 * album, year and description. For a cached file the tags come from that file; an uncached file is
 * first fetched into the activity's cache folder; a stream shows its playlist item alone. Tags
 * come from ShadowMediaMetadataRetriever entries keyed by file path, so each test tags a path
 * before the tap that reads it. Failures are checked through the progress dialog with id 3 being
 * removed and a toast being shown.
 */
package com.lorvivex.murottalalquran30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String host;
    private Audioplayer_1578956896_760c47ebd5_8a47823194 activity;

    /** Lists two files of the test's own audio host and a stream, so no test needs port 8765. */
    @Before
    public void start() throws Exception {
        AppHost.reset();
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(null);
        // Port 0 takes a free port; host is built from the port actually bound, so the track URIs
        // point at this server.
        server = stubs.AudioHost.start(0);
        host = "http://localhost:" + server.getAddress().getPort() + "/";
        Playlist playlist = new Playlist();
        playlist.id = "test";
        // Two files and a stream; only the third item has the stream type, which the info dialog
        // treats differently.
        playlist.tracks = Arrays.asList(new AudioItem(host + "juz01.wav", "Juz 1", "Recitation of juz 1", "file"),
                new AudioItem(host + "juz02.wav", "Juz 2", "Recitation of juz 2", "file"),
                new AudioItem(host + "live", "Live", "A live stream", AudioItem.TYPE_STREAM));
        // Saved before the launch so the screen lists these three tracks.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                Audioplayer_1578956896_760c47ebd5_8a47823194.PLAYLIST_FILENAME);
        activity = AppHost.launch().get();
    }

    @After
    public void stopHost() {
        server.stop(0);
    }

    /** Taps the row's info action and runs what it starts; returns the latest dialog. */
    private Dialog info(int row) throws Exception {
        // Rows are taken from the list's attached children; all three rows fit on screen.
        activity.trackList.getChildAt(row).findViewById(R.id.track_info).performClick();
        AppHost.runStartedServices();
        return ShadowDialog.getLatestDialog();
    }

    private static void tag(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Murottal");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void infoOnACachedTrackReadsItsFileAtOnce() throws Exception {
        activity.trackList.getChildAt(0).findViewById(R.id.track_cache_control).performClick();
        AppHost.runStartedServices();
        assertTrue(activity.cacheService.isFileCached(host + "juz01.wav"));
        // Tags the path of the cached file, so the dialog can show these tags only if it reads
        // that file.
        tag(activity.cacheService.getFilePath(host + "juz01.wav"));

        Dialog dialog = info(0);

        assertTrue(dialog.isShowing());
        assertEquals("Title: Juz 1\nArtist: Reciter\nAlbum: Murottal\nYear: 2020\n\nRecitation of juz 1", message(dialog));
        // A cached track is read in place: no copy is made in the cache folder.
        assertFalse(new File(activity.getCacheDir(), "juz01.wav").exists());
    }

    @Test
    public void infoOnATrackNotCachedFetchesItFirst() throws Exception {
        File fetched = new File(activity.getCacheDir(), "juz02.wav");
        // The copy does not exist yet; its path is tagged in advance so the tags show once the
        // fetch writes it.
        tag(fetched.getPath());

        Dialog dialog = info(1);

        assertTrue(fetched.exists());
        assertTrue(dialog.isShowing());
        assertEquals("Title: Juz 2\nArtist: Reciter\nAlbum: Murottal\nYear: 2020\n\nRecitation of juz 2", message(dialog));
    }

    @Test
    public void infoOnAStreamShowsTheItemAlone() throws Exception {
        Dialog dialog = info(2);

        assertTrue(dialog.isShowing());
        // A stream is not fetched or read, so artist, album and year are empty and only the item's
        // title and description fill the message.
        assertEquals("Title: Live\nArtist: \nAlbum: \nYear: \n\nA live stream", message(dialog));
    }

    @Test
    public void aSecondInfoAfterOkShowsItsOwnTrack() throws Exception {
        Dialog first = info(2);
        // button1 is the dialog's positive button; the main looper is idled so the dismissal takes
        // effect before the check below.
        first.findViewById(android.R.id.button1).performClick();
        AppHost.idleMain();
        assertFalse(first.isShowing());
        tag(new File(activity.getCacheDir(), "juz02.wav").getPath());

        Dialog second = info(1);

        assertTrue(second.isShowing());
        assertEquals("Title: Juz 2\nArtist: Reciter\nAlbum: Murottal\nYear: 2020\n\nRecitation of juz 2", message(second));
    }

    @Test
    public void anUnreadableFileOrTheHostDownRemovesDialog3WithAToast() throws Exception {
        int toasts = ShadowToast.shownToastCount();
        // Reading the fetched copy of row 0 throws, so the info request fails after the fetch.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                new File(activity.getCacheDir(), "juz01.wav").getPath()), new IllegalArgumentException());
        assertTrue(info(0) instanceof ProgressDialog);
        // Robolectric's removeDialog forgets dialog 3 but, unlike Android, does not dismiss it.
        assertNull(shadowOf(activity).getDialogById(3));
        // With the server stopped, the fetch for row 1 fails before anything can be read.
        server.stop(0);
        assertTrue(info(1) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));

        // One toast for each failure, the last with the failure text.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
