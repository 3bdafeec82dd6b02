/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND builds a full
 * playlist from string-array resources, and SAVE writes the current playlist, each handled one at
 * a time on the worker thread. CANCEL is handled in onStartCommand on the main thread; it sets
 * volatile flags and stops the loader and expander that the worker is using. Each status change is
 * kept both in a field and in shared preferences, so the static getStatus and is* helpers can read
 * it from other components. Results go out as local broadcasts, and loaded or expanded playlists
 * become the static current playlist, which EXPAND and SAVE then read.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Preferences file whose only key is STATUS, written by putStatus and read by getStatus.
     */
    private static final String PREFS_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_c2296e6545_320999001e.PlaylistManager";
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes so receivers can
     * build matching filters; extras use the shorter EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_c2296e6545_320999001e.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lorvivex.murottalalquran30juz.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives a single service run; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, the expander and the cancelled flag are volatile because onStartCommand and
     * onDestroy read or change them on the main thread while onHandleIntent uses them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A max age of 0 turns off the staleness check when loading.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist file; a file older than maxAgeMillisecs (when above 0)
    // is marked stale and not returned.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The new loader is stored in the field so that a CANCEL or onDestroy can set it to STOP
        // while it reads.
        loader = new Playlist.PlaylistLoader();
        try {
            // Time is taken before open, so the age is measured from when the request began.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isStopped() && !loader.isFailed()) {
                long ageMillisecs = now - loader.timestamp;
                // && binds tighter than ||, so any age passes when the max is 0 or below;
                // otherwise the age must lie in 0..max, e.g. max 86400000 with a file written
                // 90000000 ms ago gives STALE and null, and a future timestamp (negative age) is
                // stale too.
                if (maxAgeMillisecs <= 0L || ageMillisecs >= 0L
                        && ageMillisecs <= maxAgeMillisecs) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS)) {
                String statusName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING; each
     * error broadcast from here carries no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final String NULL_PLAYLIST_ID = null;
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist; onDestroy leaves it
            // running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, NULL_PLAYLIST_ID);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, NULL_PLAYLIST_ID);
        }
    }

    /**
     * Every status change goes through here so that the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a static getStatus sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed; filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and in isSaving as saving, so while expanding isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager() {
        // Names the worker thread IntentService creates.
        super("Audioplayer_1578956898_c2296e6545_320999001e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is stopped only if it is loading or saving and no save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
        }
        if (expander != null && (expander.isStarting() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoading reports true as
                // soon as handling begins.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a max age of 86400000 ms (24 h) applies; createLoadIntent
                // always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any cancel sign, including a cancelled expander left from an earlier EXPAND,
                // overrides the load and reports CANCELLED_LOADING even if a playlist was read.
                if (cancelled || loader != null && loader.isStopped() || expander != null && expander.isCancelled()) { 
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // Reached with status STALE, NOT_FOUND, ERROR_LOADING or still LOADING;
                        // the broadcast sends that status.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so a successful load or setCurrentPlaylist
                // must come first.
                Playlist rawPlaylist = PlaylistManager.currentPlaylist;
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String rawPlaylistId = rawPlaylist.id;
                // A missing id extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so saving can still be asked for;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check to see whether expanding was cancelled or not
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that a CANCEL can reach it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descrsResId);
                        String[] track_types = resources.getStringArray(trackTypesResId);

                        // These properties aren't set by the constructor.
                        expander.dir = rawPlaylist.dir;
                        expander.author = rawPlaylist.author;
                        expander.description = rawPlaylist.description;
                        expander.image = rawPlaylist.image;
                        playlist = expander.expand(files, titles, descriptions, track_types).build();
                    }
                }

                // A cancel that arrives while expanding is caught here, and the built playlist is
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, the same one the broadcast
                    // carries.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    // By now broadcastExpanded has made this playlist current, so the saved
                    // playlist is the one just broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again before it writes; with no current playlist it
                // ends in ERROR_SAVING.
                savePlaylist(PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel request stops any running load or expansion and the service.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which stops the loader and cancels the
                // expander again if they are still busy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so receivers calling getCurrentPlaylist
            // get the loaded one.
            PlaylistManager.currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the playlist is made current before receivers hear of it;
            // only its id travels in the intent.
            PlaylistManager.currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }
}
