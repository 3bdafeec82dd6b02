package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class that manages the loading, expanding and saving of playlist data in a
 * separate thread.
 */
public class Audioplayer_1578956897_c9c1eecedc_4408e6c26e_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so changing it changes what
     * senders and receivers must match, including clients using getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_c9c1eecedc_4408e6c26e.PlaylistManager.";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
            + "broadcast.";

    /**
     * Extra keys use a different prefix from the actions; both sides of an intent must use these
     * constants, not literal strings.
     */
    private static final String FILTER_BOOSTING_EXTRA_PREFIX =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.";

    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
            + "action.EXPAND";

    private static final String ACTION_CANCEL_PROCESS = ACTION_PREFIX
            + "action.CANCEL";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
            + "action.LOAD";

    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
            + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_EXPAND_ERROR = BROADCAST_ACTION_PREFIX
            + "ERROR";

    static final String EXTRA_DESCRIPTIONS_RES_ID = FILTER_BOOSTING_EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILES_RES_ID = FILTER_BOOSTING_EXTRA_PREFIX
            + "FILES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = FILTER_BOOSTING_EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = FILTER_BOOSTING_EXTRA_PREFIX
            + "TITLES_RES_ID";

    static final String EXTRA_FILENAME = FILTER_BOOSTING_EXTRA_PREFIX
            + "FILENAME";

    static final String EXTRA_PLAYLIST_ID = FILTER_BOOSTING_EXTRA_PREFIX
            + "PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = FILTER_BOOSTING_EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = FILTER_BOOSTING_EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = FILTER_BOOSTING_EXTRA_PREFIX + "STATUS";

    /**
     * readStatus and saveStatus must use the same file name, because the status is read back by
     * other components and across service instances.
     */
    private static final String SHARED_PREFS_FILE_NAME =
            "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_c9c1eecedc_4408e6c26e.PlaylistManager";

    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Constructs the Playlist manager.
     */
    public Audioplayer_1578956897_c9c1eecedc_4408e6c26e_PlaylistManager() {
        super("Audioplayer_1578956897_c9c1eecedc_4408e6c26e_PlaylistManager");
    }

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and a cancel writes them from one thread for the
     * other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Once a cancel request sets this flag, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * This is static so the playlist outlives the service instance, which ends when its queue
     * empties, and so a later expand or save action can still use it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Creates an intent to load the given playlist.
     * 
     * @param context
     *            the context for the intent.
     * @param filename
     *            the name of the file of the new playlist.
     * @return the intent for the use case.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. Without the extra,
        // onHandleIntent uses one day instead.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1578956897_c9c1eecedc_4408e6c26e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;

    }

    /**
     * Loads the playlist file with the given name.
     * 
     * @param filename
     *            the name of the playlist file to load.
     * @param maxAge
     *            if the data present on file is older than maxAge
     *            milliseconds, the playlist is treated as stale.
     * @return the track list loaded from file.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the playlist is stale, missing or unreadable, or when the loader
        // reports done or stopped. In that last case the status is left unchanged.
        Playlist tracks = null;
        playlistFile = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // read.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isDone() && !playlistFile.isStopped()) {
                long age = now - playlistFile.loadedAt;
                // With a maxAge of 86400000 and data loaded 25 hours ago, age is 90000000 and
                // the playlist is STALE. A negative age means the load time is later than now,
                // and it also counts as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return tracks;
                }
                tracks = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(tracks);
            }
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Only the exception branches set newStatus; the success and stale paths have already
        // set their status.
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return tracks;
    }

    /**
     * Returns the current status for the playlist use cases.
     * 
     * @param context
     *            the context.
     * @return the playlist status or PlaylistStatus.UNKNOWN in case no
     *         relevant data could be retrieved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A missing key gives UNKNOWN. valueOf throws on any stored string that is not an enum
        // name, so only saveStatus, which writes name(), may write this key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFS_FILE_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(SHARED_PREFS_STATUS_KEY)) {
            status =
                    PlaylistStatus.valueOf(preferences.getString(
                            SHARED_PREFS_STATUS_KEY, status.name()));
        }
        return status;
    }

    /**
     * Returns the string that must be prepended to the action extra for all
     * broadcast messages to avoid clashes with other similar broadcasts.
     * 
     * @return the prefix a client must append to the received broadcast
     *         messages.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets the playlist manager know the last successfully loaded playlist.
     * 
     * @param playlist
     *            the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * Saves the current tracks into a playlist file with the given name.
     * 
     * @param filename
     *            the name of the playlist file to save.
     */
    private void savePlaylist(Playlist tracks, final String filename) {
        // Null or empty input sets ERROR_SAVING and broadcasts an error whose filename may be
        // null.
        if (tracks == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy leaves the loader running until the file
        // is written.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(tracks);
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current processing status and stores it persistently.
     * 
     * @param status
     *            the new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras, and the preference lets other components query the
        // status through readStatus without the service.
        this.status = status;
        // persist the new status into preferences:
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    /**
     * Lets listeners know that the playlist has been saved correctly.
     * 
     * @param filename
     *            the name of the file holding the saved playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is assigned in onCreate, so this must not run before the service is
        // created.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets a persistent status for the given key.
     * 
     * @param key
     *            the key.
     * @param value
     *            the status value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        Context context = this;
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFS_FILE_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Called when all processing errors occur.
     * 
     * @param filename
     *            the playlist filename (it might be null).
     * @param playlistId
     *            the <code>Playlist</code> id (it might be null).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPAND_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the current status, so callers must call setStatus with the error state
        // before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last successfully loaded playlist.
     * 
     * @return <code>null</code> in case no loaded playlist is available or the
     *         playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Checks if an expand process is currently running.
     * 
     * @param context
     *            the context.
     * @return {@code true} if an expansion process is in progress,
     *         {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, not the field, so it works without a running service
        // instance.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if any load or expansion operation is active.
     * 
     * @param context
     *            the context to check.
     * @return {@code true} if a load or expand operation is in progress,
     *         {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true while a save or an expansion is recorded in the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file is written out. Loads and saves started
        // under any other status are cancelled through the loader state.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isStarted()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    
    /**
     * Manages the load/expand/save of playlists in a separate thread.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles these one at a time on a worker thread; a null intent does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before validation, so a bad filename moves the status from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Without the max-age extra, the limit is 86400000 ms, which is 24 × 60 × 60 ×
                // 1000.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long fileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, fileAge);
                // A cancel flag, a loader that reports done, or a cancelled expander all end in
                // CANCELLED_LOADING rather than a result.
                if (cancelled
                        || (playlistFile != null && playlistFile.isDone())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored here so that later expand and save actions work
                    // on it.
                    loadedPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                } else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tracks = null;
                // Expansion needs a playlist loaded earlier or set through setLoadedPlaylist;
                // without one it fails immediately.
                Playlist rawTracks = Audioplayer_1578956897_c9c1eecedc_4408e6c26e_PlaylistManager.getLoadedPlaylist();
                if (rawTracks == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String rawTracksId = rawTracks.id;
                // All four resource ids must be supplied. An absent extra gives 0, which is not a
                // valid resource id, and getStringArray throws for it.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveTracks = false;
                // An empty filename turns off saving even when EXTRA_SAVE_AFTER_EXPANDING is true.
                if (!"".equals(filename)) {
                    saveTracks = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Cancellation is checked before reading resources and expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawTracksId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(rawTracks.id, rawTracks.title);
                        String[] trackFiles = resources.getStringArray(filesId);
                        String[] trackTitles = resources.getStringArray(titlesId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(typesId);
                        // These fields are copied so that the built playlist keeps the raw
                        // playlist's source, description, name and URL.
                        expander.source = rawTracks.source;
                        expander.description = rawTracks.description;
                        expander.name = rawTracks.name;
                        expander.sourceUrl = rawTracks.sourceUrl;
                        tracks =
                                expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
                // A cancel during expansion takes precedence over any built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawTracksId);
                    return;
                }
                if (tracks != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the expanded playlist, whose id the broadcast
                     // carries.
                     AudioService.onPlaylistExpanded(tracks);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save action
                    // writes the expanded tracks.
                    loadedPlaylist = tracks;
                    result.putExtra(EXTRA_PLAYLIST_ID, tracks.id);
                    broadcastManager.sendBroadcast(result);
                    // Saving happens after the EXPANDED broadcast and moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveTracks) {
                        savePlaylist(tracks, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rawTracksId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist makes savePlaylist set ERROR_SAVING and broadcast an
                // error.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL_PROCESS.equals(action)) {
                // this is handled by onStartCommand...
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel is acted on here on the main thread because onHandleIntent would only reach
            // it after the current job finishes.
            if (ACTION_CANCEL_PROCESS.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any running
                // expander.
                this.stopSelf();
            }
        }
        // Every intent, including a cancel, is passed on and queued; onHandleIntent ignores the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
