/*
 * Loads a saved playlist from a file, expands the current playlist with tracks taken from
 * string-array resources, or saves the current playlist, handling one intent at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so callers can poll it through getStatus, isLoading, isExpanding and
 * isSaving. Results go out as local broadcasts, and a loaded or expanded playlist replaces the
 * static current playlist just before its broadcast is sent. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it stops the loader or expander that the worker thread
 * checks through volatile fields.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578956900_b54a040dab_3baa294adf_PlaylistManager extends IntentService {
    /**
     * Intent actions sent to this service; LOAD, EXPAND and SAVE are handled in onHandleIntent,
     * while CANCEL is acted on earlier, in onStartCommand.
     */
    static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions sent through broadcastManager; ERROR and PLAYLIST_NOT_LOADED carry
     * the status name in EXTRA_STATUS.
     */
    static final String BR_PLAYLIST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.broadcast.ERROR";
    static final String BR_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BR_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BR_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BR_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Intent and broadcast extra keys; the four RES_ID extras are string-array resource ids read
     * by the EXPAND branch, where a missing one defaults to 0.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key in PREF_FILE holding the PlaylistStatus name written by setStatus and read by getStatus.
     */
    static final String PREF_STATUS = "STATUS";
    private static final String PREF_FILE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager";
    /**
     * Static, so it outlives each service instance and is shared with the static getter and
     * setter; the worker thread replaces it when a load or expansion succeeds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; every broadcast method sends through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile: onStartCommand writes these on the main thread while onHandleIntent reads them on
     * the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Mirrors the last status written to preferences; broadcastError and
     * broadcastPlaylistNotLoaded put its name in their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audioplayer_1578956900_b54a040dab_3baa294adf_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audioplayer_1578956900_b54a040dab_3baa294adf_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
     * intent accepts a playlist file of any age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1578956900_b54a040dab_3baa294adf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing. A
     * cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                long playlistAge = now - this.loader.timestamp;
                // A maxAge of 0 or less accepts any age; otherwise the age must lie in 0..maxAge.
                // With the default limit of 86400000 ms, a file stamped 90000000 ms ago is STALE,
                // and a timestamp ahead of now gives a negative age and is STALE too.
                if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service gets the playlist before onHandleIntent broadcasts it and
                    // makes it the static current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (this.loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Reads the persisted status, so it works from any context without a running service; with no
     * stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * Matches the leading part of the ACTION_, BR_ and PREF_FILE strings; the EXTRA_ keys use a
     * shorter prefix.
     */
    public static String getPrefix() {
        return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_b54a040dab_3baa294adf.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Null or empty input fails at once with ERROR_SAVING; otherwise the playlist is wrapped in a
     * loader for writing, and SAVING stays set while it writes so onDestroy leaves that loader
     * running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Every status change is committed to preferences at once, so the static getters see it while
     * the worker is still busy.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus(PREF_STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * commit writes synchronously on the calling thread, so the value is stored before the next
     * step or broadcast.
     */
    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences preferences =
         getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Receivers learn the failed phase from the status name; filename and playlist id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts here as loading, and in isSaving as saving, so callers checking either one
     * also wait during an expansion.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    /**
     * A loader that is saving is left to finish; a pending or running load is told to stop, and
     * any active expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first; if the load is cancelled, loadPlaylist leaves it in
                // place and the check below replaces it with CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, even a playlist that loaded; otherwise a
                    // null playlist goes out as NOT_LOADED with the STALE, NOT_FOUND or
                    // ERROR_LOADING status set by loadPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist; without one it fails at once
                // with ERROR_EXPANDING.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept before expanding so the cancel broadcast below can name the
                    // playlist.
                    String currentId = currentPlaylist.id;
                    int filesId     = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than empty; a null
                    // filename still passes here and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist == null) {
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                        } else {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, artist, album and artwork; the tracks come
                            // from the four resource arrays named in the intent.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                             currentPlaylist.title);
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descrId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.description = currentPlaylist.description;
                            expander.artist = currentPlaylist.artist;
                            expander.album = currentPlaylist.album;
                            expander.artwork = currentPlaylist.artwork;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. The static field
                        // switches to it only in the broadcast below.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);
                        // The broadcast has already made the expanded playlist current, so the
                        // save writes the new playlist.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; savePlaylist sets SAVING again
                // and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BR_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field changes before the broadcast goes out, so receivers calling
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BR_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the loaded playlist becomes current before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
}
