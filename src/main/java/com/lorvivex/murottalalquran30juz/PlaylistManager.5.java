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
     * Prefix of every ACTION_ and BROADCAST_ name and also the name of the preferences file. The
     * EXTRA_ keys use a different, shorter prefix and do not derive from it.
     */
    private static final String PACKAGE_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_c829478539_c5acb156a7.PlaylistManager";

    /**
     * Action tells {@link #onHandleIntent(Intent)}
     * to load the playlist from the file with the name specified
     * in the extra key {@link #EXTRA_FILENAME}.
     * The maximum age of the file can be specified using key
     * {@link #EXTRA_MAX_AGE_MILLISECS} in milliseconds.
     */
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";

    /**
     * Action tells {@link #onHandleIntent(Intent)} to start
     * expanding the loaded playlist.
     * This requires that a playlist already be loaded.
     *
     * The resource IDs of four String-Array resources
     * must be specified by intent extras:
     *
     *            {@link #EXTRA_FILES_RES_ID}
     *           {@link #EXTRA_TITLES_RES_ID}
     *      {@link #EXTRA_DESCRIPTIONS_RES_ID}
     *     {@link #EXTRA_TRACK_TYPES_RES_ID}
     */
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

    /**
     * Action tells {@link #onHandleIntent(Intent)} to start saving
     * the currently-loaded playlist to a file with the name specified
     * in the extra key {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

    /**
     * Action tells {@link #onStartCommand(Intent, int, int)} to halt
     * the ongoing expansion or loading of a playlist and stop the service.
     */
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    /**
     * Extra Key-Codename for {@link #ACTION_LOAD}/{@link #ACTION_EXPAND}/{@link #ACTION_SAVE}:<br/>
     * {@link String} filename for loading/saving a playlist.
     */
    public static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";

    /**
     * Extra Key-Codename for {@link #ACTION_LOAD}:<br/>
     * {@link Long} Maximum age in milliseconds of the file
     * <b>with key {@link #EXTRA_FILENAME}</b>; zero or less loads it regardless of age.
     * The default is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra Key-Codename for {@link #ACTION_EXPAND}:<br/>
     * {@link Integer} The Android Resources Identifier (ID)
     * for an array of {@link String} Resources with the track files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra Key-Codename for {@link #ACTION_EXPAND}:<br/>
     * {@link Integer} The Android Resources Identifier (ID)
     * for an array of {@link String} Resources with the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra Key-Codename for {@link #ACTION_EXPAND}:<br/>
     * {@link Integer} The Android Resources Identifier (ID)
     * for an array of {@link String} Resources with the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra Key-Codename for {@link #ACTION_EXPAND}:<br/>
     * {@link Integer} The Android Resources Identifier (ID)
     * for an Array of {@link String} Resources with the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra Key-Codename for {@link #ACTION_EXPAND}:<br/>
     * {@link Boolean} TRUE to save the expanded playlist to the file with key {@link #EXTRA_FILENAME},
     * FALSE to only expand the playlist in memory.
     * The default is FALSE.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast on {@link LocalBroadcastManager}
     * when a new playlist is loaded by {@link #ACTION_LOAD}.
     *
     * Extra Key-Codename:<br/>
     * {@link String} {@link #EXTRA_FILENAME} is set to the loaded playlist file.<br/>
     * {@link String} {@link #EXTRA_PLAYLIST_ID} is set to the ID of the playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast on {@link LocalBroadcastManager}
     * when no playlist could be loaded by {@link #ACTION_LOAD}.
     *
     * Extra Key-Codename:<br/>
     * {@link String} {@link #EXTRA_STATUS} is set to the current status.<br/>
     * {@link String} {@link #EXTRA_FILENAME} is set to the requested playlist file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast on {@link LocalBroadcastManager}
     * when a new playlist is expanded by {@link #ACTION_EXPAND}.
     *
     * Extra Key-Codename:<br/>
     * {@link String} {@link #EXTRA_PLAYLIST_ID} is set to the ID of the playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast on {@link LocalBroadcastManager}
     * when a playlist is saved.
     *
     * Extra Key-Codename:<br/>
     * {@link String} {@link #EXTRA_FILENAME} is set to the saved playlist file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast on {@link LocalBroadcastManager}
     * when a playlist cannot be loaded/expanded/saved or the operation was cancelled.
     *
     * Extra Key-Codename:<br/>
     * {@link String} {@link #EXTRA_STATUS} is set to the current status.<br/>
     * {@link String} {@link #EXTRA_FILENAME} is set to the playlist file, if known.<br/>
     * {@link String} {@link #EXTRA_PLAYLIST_ID} is set to the ID of the playlist, if known.
     */
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * Extra Key-Codename for {@link #BROADCAST_ERROR}/{@link #BROADCAST_PLAYLIST_NOT_LOADED}:<br/>
     * {@link String} Name of the current {@link PlaylistStatus}.
     */
    public static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";

    /**
     * Extra Key-Codename for the broadcasts:<br/>
     * {@link String} ID of the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Must stay equal to the file name used in putStatus, or getStatus reads a file the service
     * never writes.
     */
    private static final String PREFS_NAME = PACKAGE_NAME;
    private static final String STATUS = "STATUS";

    /**
     * These fields are written on the IntentService worker thread and read from onStartCommand and
     * onDestroy on the main thread. Volatile makes the latest loader, expander and status visible
     * to the cancel path.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives one service instance. Each instance stops once its queue is
     * empty, and the next LOAD, EXPAND or SAVE reads the playlist from here.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Audioplayer_1578956900_c829478539_c5acb156a7_PlaylistManager");
    }

    /**
     * Call when loading a playlist without performing an expansion.
     * Has a maximum age of zero, meaning it will try to load
     * the playlist file regardless of age.
     *
     * @param context The manager context.
     * @param absoluteFilename The playlist filename.
     * @return The intent for loading the playlist.
     */
    static Intent loadIntent(Context context, String absoluteFilename) {
        // A zero maximum age makes load() skip the freshness check entirely.
        Intent r = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        r.putExtra(EXTRA_FILENAME, absoluteFilename);
        r.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return r;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader reports
     * cancelled or failed. Only a fresh file yields a playlist. The loader is kept in a field so a
     * cancel can reach it while readFile runs. A failed loader sets ERROR_LOADING here. A
     * cancelled one is left to the caller, which reports CANCELLED_LOADING.
     */
    private Playlist load(String filename, long maxAgeMillis) {

        Playlist r = null;

        loader = new Playlist.PlaylistLoader();

        try {

            // Taken before reading, so the time spent reading does not count toward the age. With
            // the 24-hour default of 86,400,000 ms, a file stamped 25 hours earlier has an age of
            // 90,000,000 ms and is STALE.
            long now = System.currentTimeMillis();

            loader.readFile(this, filename);

            if (!loader.isCancelled() && !loader.isFailed()) {

                long age = now - loader.timestamp;

                // With a positive maximum age, an older or future-dated file is stale.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                    r = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before the caller checks for cancellation and
                    // before loadedPlaylist is replaced.
                    AudioService.onPlaylistLoaded(r);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException ex) {
            // FileNotFoundException extends IOException, so this catch has to stay above the
            // IOException one. A missing file then gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return r;
    }

    /**
     * Gets whether the last-reported {@link PlaylistManager} status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The context.
     * @return A value indicating whether {@link PlaylistStatus#EXPANDING} is the status.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the field, so it works from any context without a
        // running service. The value is whatever was last committed, including by an earlier
        // process.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the last-reported {@link PlaylistManager} status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The context.
     * @return A value indicating whether {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} is the status.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the last-reported {@link PlaylistManager} status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The context.
     * @return A value indicating whether {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} is the status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the last-reported {@link PlaylistManager} status stored in the shared preferences.
     *
     * @param context The context.
     * @return The last-reported {@link PlaylistStatus}, or {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus r = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming or removing a constant therefore breaks reading a value stored
            // before the change.
            r = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return r;

    }

    /**
     * Gets the prefix of the manager's action and broadcast names.
     *
     * @return The dot-suffixed name of the manager.
     */
    public static String getPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ constant, e.g. ACTION_LOAD is
        // getPrefix() + "action.LOAD". EXTRA_ keys do not share it.
        return PACKAGE_NAME + '.';
    }

    /**
     * Sets the loaded playlist to another instance.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Replaces the static playlist that EXPAND and SAVE operate on. No status change or
        // broadcast follows.
        PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void save(Playlist playlist, String filename) {

        // A missing playlist, or a null or empty name, ends as ERROR_SAVING with an error
        // broadcast and nothing written.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Invalid save. Do nothing.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            // SAVING has to be set before writing, because onDestroy checks it and does not signal
            // the loader while it is set.
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a loader left from a LOAD is replaced and a cancel
            // reaches this writer.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status); // Stored in PREFS_NAME.
    }

    private void broadcastSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // PACKAGE_NAME is the same string as PREFS_NAME, so getStatus reads what this writes.
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so every caller sets the failing status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which exists only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The service can be destroyed while onHandleIntent still runs on the worker thread, as
        // after stopSelf from a cancel, so running work is signalled here. During SAVING the
        // loader is left alone.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isWaiting())
                ) {
            // Not saving: signal the loader to stop.
            loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
        }

        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isWaiting())
                ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 × 60 × 60 × 1000 ms count as stale.
                // loadIntent passes 0 to disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours

                // A null or empty name fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = load(filename, maxAgeMillis);

                    // If cancelled here, by the loader or by the expander.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        // Cancellation wins over a result: a playlist that did load is not stored
                        // in loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        // Send broadcast that playlist was loaded.

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist changes only on a successful load. A failed or
                        // cancelled load keeps the previous one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);

                    } else {

                        // Send broadcast that playlist was not loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever load() left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPAND works only on the playlist already held in loadedPlaylist and reads no
                // file.
                setStatus(PlaylistStatus.EXPANDING);

                // Load the current playlist.
                Playlist playlist = loadedPlaylist;

                if (playlist == null) {
                    // Nothing loaded to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    String playlistId = playlist.id; // For broadcast if it fails.

                    // All four IDs are required and must name string-array resources. With a
                    // missing extra the ID is 0, and getStringArray throws
                    // Resources.NotFoundException.
                    int tracksRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Only an empty name turns saving off. A missing name leaves the flag as sent,
                    // and save() then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point skips expansion altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;

                    } else {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Kept in a field before expanding, so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            String[] tracks = resources.getStringArray(tracksRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descs = resources.getStringArray(descsRes);
                            String[] types = resources.getStringArray(typesRes);

                            // Copy the loaded playlist's properties to the expander.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            // The constructor takes only id and title, so the other properties
                            // are copied above before building. The built playlist replaces
                            // the local one.
                            playlist = expander.expand(tracks, titles, descs, types).build();

                        } else {
                            playlist = null;
                        }

                    }

                    // A cancel during expansion takes priority over any result, so a built
                    // playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Runs before loadedPlaylist is replaced below, and receives the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Runs after the EXPANDED broadcast, so the save outcome reaches receivers
                        // as a second, separate broadcast.
                        if (save) {
                            save(playlist, filename);
                        }

                    } else {
                        // Playlist failed to expand.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                save(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent waits behind earlier intents, so the cancel takes effect here. The flag
        // stays set for the rest of this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Mark as cancelled so that pending work ends with a cancelled status.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Always halt service.
            stopSelf();
        }

        // The cancel intent is still passed on here, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
