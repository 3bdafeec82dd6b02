/*
 * Checks how the playlist behind Audioplayer_1578956896_760c47ebd5_8a47823194 is produced. A first
 * start, or a damaged playlist file, builds a new playlist and saves it, while a later start loads
 * the saved file. The PlaylistManager service records each step as a PlaylistStatus in shared
 * preferences, and readStatus reads it back. Each test resets AppHost and clears the static loaded
 * playlist first, so a playlist held in memory from an earlier test cannot stand in for the file.
 * Other tests cover cancelling, the status helpers and the grid's column count on a large screen.
 */
package com.lorvivex.murottalalquran30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action names are built by appending to this prefix, and without its last character it names
     * the preferences file that holds STATUS.
     */
    private static final String PREFIX = Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.getActionPrefix();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        AppHost.reset();
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(null);
    }

    private ActivityController<Audioplayer_1578956896_760c47ebd5_8a47823194> start() throws Exception {
        return AppHost.launch();
    }

    /**
     * Reads only the rows attached to the list, so it sees the bound rows on screen, not all 30
     * items of the adapter.
     */
    private static List<String> shownTitles(Audioplayer_1578956896_760c47ebd5_8a47823194 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.trackList.getChildCount(); i++) {
            titles.add(((TextView) activity.trackList.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private PlaylistStatus status() {
        return Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.readStatus(application);
    }

    @Test
    public void firstStartExpandsSavesAndListsThePlaylist() throws Exception {
        Audioplayer_1578956896_760c47ebd5_8a47823194 activity = start().get();

        // A first start ends in SAVED, and the playlist file exists afterwards.
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(application.getFileStreamPath(Audioplayer_1578956896_760c47ebd5_8a47823194.PLAYLIST_FILENAME).exists());
        assertEquals(30, activity.trackList.getAdapter().getItemCount());
        List<String> titles = shownTitles(activity);
        assertEquals("Juz 1", titles.get(0));
        assertEquals("Juz 2", titles.get(1));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylistWithoutExpanding() throws Exception {
        // A full launch and teardown, with its services run, leaves a saved playlist file;
        // clearing the loaded playlist then forces the next start to read that file.
        start().pause().stop().destroy();
        AppHost.runStartedServices();
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(null);

        Audioplayer_1578956896_760c47ebd5_8a47823194 activity = start().get();

        // FRESH is the last status: no EXPAND and no SAVE ran after the load.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(30, activity.trackList.getAdapter().getItemCount());
        assertEquals("Juz 1", shownTitles(activity).get(0));
    }

    @Test
    public void aDamagedPlaylistFileIsRebuilt() throws Exception {
        // A JSON object cut off after its first key, so reading the file fails.
        try (FileOutputStream out = application.openFileOutput(Audioplayer_1578956896_760c47ebd5_8a47823194.PLAYLIST_FILENAME, 0)) {
            out.write("{\"timestamp\":".getBytes());
        }
        Audioplayer_1578956896_760c47ebd5_8a47823194 activity = start().get();

        // A file that cannot be read ends in SAVED, the same as a first start, with all 30 tracks
        // listed.
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(30, activity.trackList.getAdapter().getItemCount());
    }

    @Test
    public void cancelEndsALoadAndAnExpand() throws Exception {
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager service = Robolectric
                .buildService(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand, before either intent is handled, and it ends
        // both the load and the expand that follow.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        service.onHandleIntent(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.createLoadIntent(application, "playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        Playlist playlist = new Playlist();
        playlist.id = "id";
        // The expand step is given a loaded playlist with an id to work on.
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(playlist);
        service.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusChecksAnswerFromTheStoredStatus() {
        // The helpers answer from the stored status name alone: EXPANDING makes all three true,
        // while SAVING makes only isSaving true.
        application.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.isLoading(application));
        assertTrue(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.isSaving(application));
        assertTrue(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.isExpanding(application));

        application.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", PlaylistStatus.SAVING.name()).commit();
        assertFalse(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.isLoading(application));
        assertTrue(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.isSaving(application));
        assertFalse(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.isExpanding(application));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land-mdpi")
    public void largeScreenColumnsFollowTheListWidth() throws Exception {
        Audioplayer_1578956896_760c47ebd5_8a47823194 activity = start().get();

        // Columns keep the upright screen's width (800): 1280 px hold two of 640 px best.
        assertEquals(1280, activity.trackList.getWidth());
        assertEquals(2, ((GridLayoutManager) activity.trackList.getLayoutManager()).getSpanCount());

        // Attached again, the list computes from its base count once more.
        ViewGroup parent = (ViewGroup) activity.trackList.getParent();
        int index = parent.indexOfChild(activity.trackList);
        parent.removeView(activity.trackList);
        parent.addView(activity.trackList, index);
        assertEquals(2, ((GridLayoutManager) activity.trackList.getLayoutManager()).getSpanCount());
    }
}
