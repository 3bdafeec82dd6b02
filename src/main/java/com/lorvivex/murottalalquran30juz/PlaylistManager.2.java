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

/**
 * An {@link IntentService} subclass for handling a playlist.
 */
public class PlaylistManager extends IntentService {
    /**
     * The intent action for loading a playlist.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    
    /**
     * The intent action for expanding a playlist.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * The intent action for saving a playlist.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Cancel playlist processing.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The broadcast intent action indicating that the specified playlist has been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The broadcast intent action indicating that the specified playlist could not be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The broadcast intent action indicating that the specified playlist was saved.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The broadcast intent action indicating that there was an error while processing a playlist
     * file.
     */
    public static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * The broadcast intent action indicating that an expanded playlist has been completed.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent extra indicating the playlist file name.
     */
    public static final String EXTRA_FILENAME =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra indicating a playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra indicating the status of loading and processing a playlist.
     */
    public static final String EXTRA_STATUS =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";

    /**
     * Intent extra indicating the resource id of the array containing audio file
     * uri strings to be used when expanding a playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra indicating the resource id of the array containing title strings
     * to be used when expanding a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra indicating the resource id of the array containing description strings
     * to be used when expanding a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra indicating the resource id of the array containing string
     * representations of the track types of each track to be added to the playlist when
     * expanding.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra indicating whether the playlist should be saved to its file after it has
     * been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra indicating the maximum age of a playlist before it has to be reloaded.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The one and only loaded playlist.
     */
    private static Playlist loadedPlaylist;

    // Preference key for tracking the last known state of the playlist manager.
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The broadcast manager used for processing local broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag indicating whether processing of a playlist has been cancelled in a
     * single service invocation.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the IntentService worker thread; intents reach onHandleIntent
     * one at a time on that thread, in arrival order.
     */
    public PlaylistManager() {
        super("Audioplayer_1578956898_a78909f6fc_fe5a3aed33_PlaylistManager");
    }

    /**
     * Creates an intent for loading the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context,
                                   PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // The default behavior is to always reload the playlist, so set the max age
        // to zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }


    /**
     * Loads the specified playlist.
     *
     * @param maxAgeMillisecs The maximum age (in milliseconds) before a reload is
     *                        required.
     *                        e.g. a maxAgeMilliSecs of 86400000 means if the playlist was
     *                        loaded more than 1 day ago, it will be reloaded.  If
     *                        maxAgeMilliSecs is <= 0, the playlist will always be
     *                        reloaded.
     *
     * @return the loaded playlist if loaded successfully, or null if there
     * was an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null for every outcome except a fresh load: stale, cancelled, failed, missing file
        // or I/O error. Callers can tell these apart only through the status.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so age is measured from the start of the
            // request. Example: a timestamp 90,000,000 ms before now with a max age of
            // 86,400,000 is stale. A timestamp later than now (dt < 0) also counts as stale,
            // unless maxAgeMillisecs <= 0.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader that fails without throwing sets ERROR_LOADING here. A cancelled one is
            // left to the caller, which reports CANCELLED_LOADING.
            if (!loader.isCancelled() &&
                !loader.hasFailed()) {
                long dt = now - loader.timestamp;
                if (maxAgeMillisecs <= 0 || (dt >= 0 && dt <= maxAgeMillisecs)) {
                    // Create a local playlist object.
                    playlist = loader.createPlaylist(this);
                    // FRESH is stored before AudioService is told about the playlist.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // The playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                }

            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // This must come before the IOException clause because FileNotFoundException is a
            // subclass of it; in the other order the code would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Gets the last known status of the playlist manager.
     *
     * @param context The context used in getting the status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Read from shared preferences, not from a live instance, so it returns the last status
        // any instance stored. It is UNKNOWN only when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE. This file name must match the one putStatus writes to.
        SharedPreferences settings = context.getSharedPreferences(
                "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_a78909f6fc_fe5a3aed33.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored string is no longer a
            // PlaylistStatus constant name, for example after a constant is renamed.
            if (settings.contains(PREF_KEY_STATUS))
                status =
                        PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
                                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The static action constants call this during class initialisation. onHandleIntent and
     * onStartCommand match actions by exact string equality, so every action must be built from
     * this same prefix.
     */
    public static String getActionPrefix() {
        return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_a78909f6fc_fe5a3aed33.PlaylistManager.";
    }


    /**
     * Sets the one and only loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // This is a static field, so it outlives any service instance and is replaced by every
        // later successful load or expand.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the specified playlist object to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null &&
            !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader reference, so a later cancel or onDestroy acts on the saver
            // and not on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error reporting below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get here, we haven't been able to save the playlist.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError copies the current status, so ERROR_SAVING must be set before this call.
        broadcastError(filename, null);

    }


    /**
     * Sets the playlist manager's current status.
     *
     * @param status the new current status.
     */
    private void setStatus(PlaylistStatus status) {
        // Both the field and the preferences are updated. The static is... checks read only the
        // preferences, and commit() writes synchronously, so they see the new value as soon as
        // this returns.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Broadcasts an Intent with ACTION_PLAYLIST_SAVED, with the filename of the saved
     * playlist specified as its value.
     *
     * @param filename the name of the playlist file that was saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }



    /**
     * Save the specified status in SharedPreferences for later retrieval.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(
                        "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_a78909f6fc_fe5a3aed33.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts the intent ACTION_ERROR.  The intent extra EXTRA_FILENAME will
     * be set to the value of parameter filename.
     *
     * @param filename the name of the file that resulted in the error.
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS takes the status field at call time, so callers must set the status first.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers see a missing extra rather than a null one.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Gets the one and only playlist that has been loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Determines whether there's a background process expanding a playlist.
     *
     * @param context The context used in determining whether the thread is
     *                running.
     *
     * @return true if a playlist expander thread is running, false if it's
     * not running.  Note that this method will return false if an error occurs,
     * such as calling this method before any status has been set.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Relies only on the persisted status, not on a check of a running thread.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Determines whether there's a background process expanding or loading a playlist.
     *
     * @param context The context used in determining whether the thread is
     *                running.
     *
     * @return true if a playlist loader or expander thread is running, false if it's
     * not running.  Note that this method will return false if an error occurs,
     * such as calling this method before any status has been set.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Determines whether there's a background process expanding or saving a playlist.
     *
     * @param context The context used in determining whether the thread is
     *                running.
     *
     * @return true if a playlist saver or expander thread is running, false if it's
     * not running.  Note that this method will return false if an error occurs,
     * such as calling this method before any status has been set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it must exist before the
        // first intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the file write can finish. Otherwise a
        // running or pending load is asked to stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.State.STOP_REQUESTED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default is 1 day's time.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filename != null && !"".equals(filename)) {
                    // Try to load the playlist from this file.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel wins even when a playlist was returned; that playlist is then
                    // neither cached nor reported as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Cache the loaded playlist.
                        loadedPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);

                        loadedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // Indicate that the playlist couldn't be loaded.
                        Intent failIntent = new Intent();
                        failIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is NOT_FOUND, STALE or ERROR_LOADING.
                        failIntent.putExtra(EXTRA_STATUS, status.name());
                        failIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(failIntent);
                    }

                } else {
                    // This branch is reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works only on the playlist cached by an earlier load or expand.
                // Without one, the error carries neither a filename nor an id.
                Playlist unexpandedPlaylist = PlaylistManager.getLoadedPlaylist();
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String id = "";
                int filesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int typesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                id = unexpandedPlaylist.id;
                // All this data must be provided to create the expanded playlist from
                // the unexpanded playlist.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four resource ids are required. A missing one stays 0, and
                // getStringArray(0) throws Resources.NotFoundException, which is not caught
                // here.
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // "".equals(null) is false, so a null filename still reads the save flag;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Set by ACTION_CANCEL in onStartCommand. It is checked before the expander is
                // created, so an earlier cancel skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else {
                    // Expand the playlist now.
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so that onStartCommand and onDestroy can cancel it from
                        // another thread while expand runs.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descrResId);
                        String[] trackTypes = res.getStringArray(typesResId);

                        // The album metadata is carried over from the unexpanded playlist.
                        expander.albumTitle = unexpandedPlaylist.albumTitle;
                        expander.genre = unexpandedPlaylist.genre;
                        expander.albumArtist = unexpandedPlaylist.albumArtist;
                        expander.albumArt = unexpandedPlaylist.albumArt;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).
                                toPlaylist();
                    }
                }

                // A cancelled expander takes precedence over any playlist it returned.
                if (expander != null && expander.isCancelled()) {
                    // Broadcast that expanding the playlist was cancelled prior to being
                    // completed.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    // AudioService is given the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast the expanded playlist.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Cache the loaded playlist.
                    loadedPlaylist = expandedPlaylist;

                    loadedIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);

                    broadcaster.sendBroadcast(loadedIntent);

                    // The save runs after the expanded broadcast. It moves the status on to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. Setting it here as well keeps onDestroy from
                // stopping the loader.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }

    }


    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander that is busy on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // Always stop the loader.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.STOP_REQUESTED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service now.
                stopSelf();
            }
        }


        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);

    }

}
