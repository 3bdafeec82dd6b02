/*
 * Runs as a background IntentService that handles one intent at a time on its worker thread: it
 * loads a serialized playlist from a file, expands the current playlist from string-array
 * resources, or saves it to a file. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so UI code can check progress through the static getStatus helpers.
 * Results go out as local broadcasts. A loaded or expanded playlist is handed to AudioService and
 * kept in a static field shared with other components. Cancel intents are caught in onStartCommand
 * on the main thread so they can stop work that is already running.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading up a playlist in the background.
 *
 * Broadcasts intents to notify recipients of loading status and results.
 *
 */
public class Audioplayer_1578956896_f4e4a8ef34_6ed523764c_PlaylistManager extends IntentService {

    // Intent actions, prefixed by package name.
    public static final String ACTION_LOAD =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.action.EXPAND";

    // Intent broadcasts, prefixed by package name.
    public static final String BROADCAST_PLAYLIST_LOADED =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
    "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.broadcast.ERROR";

    // Intent parameters, prefixed by package name.
    public static final String EXTRA_FILENAME =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // State shared across components.
    private static final String STATUS =
    "STATUS";
    /**
     * Static so it outlives each service instance. setPlaylist writes it from the UI and from this
     * service after a successful load or expansion, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    // State used by instances of this class.
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * this field, so setStatus has to be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread, and they set this loader's state to
     * STOP, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Holds the expander of the latest expand action, kept so onStartCommand and onDestroy can
     * cancel it across threads.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Create local intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent aimed at this service class, carrying the load action.
        Intent i = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1578956896_f4e4a8ef34_6ed523764c_PlaylistManager.class);

        // For files older than this many milliseconds, assume they
        // must be reloaded from scratch (rather than loaded from disk).
        long millisecsInADay = 86400000L;
        //noinspection ConstantConditions
        long maxAgeMillisecs = 0 * millisecsInADay;
        // maxAgeMillisecs works out to 0 * 86400000 = 0, so loadPlaylist skips the age check and
        // accepts the file however old it is.
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return i;
    }

    /**
     * Returns playlist for given filename,
     * or {@code null} if unable to load the file.
     * @param filename The file containing the playlist serialized data.
     * @param maxAgeMillisecs Maximum age in milliseconds of the file;
     *   if value is 0 or less, loads file regardless of its age;
     *   if value is > 0, loads file only if it is not older than that.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        // Stays null on every path except a fresh load. A null result therefore covers failure,
        // cancel, staleness and a missing file, and the cause is left in status.
        Playlist playlist = null;

        // Assigned to the field before loading so a cancel arriving on the main thread can reach
        // this loader.
        playlistIo = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            playlistIo.load(this, filename);
            if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                // Playlist not loaded. A failure sets ERROR_LOADING; a cancel leaves LOADING.
                if (playlistIo.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // Playlist loaded.
                // Compare age of file with limit.
                long ageMillisecs = now - playlistIo.timestamp;
                // With a one-day limit (86400000) and a file stamped two days ago, age is
                // 172800000, which is over the limit, so the status is STALE and null is returned.
                // A negative age, meaning a timestamp later than now, is also stale. A limit of 0
                // or less skips this check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistIo.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before the caller stores it in the
                    // static field and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException errFNF) {
            // This catch comes before the IOException catch because FileNotFoundException is a
            // subclass of it, so a missing file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException errIO) {
            errIO.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Return status of playlists, based on state stored in shared preferences.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the key has never been written.
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes, so callers outside the service
        // can see its progress.
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
            "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager",
            Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS)) {
                String statusName = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                statusResult = PlaylistStatus.valueOf(statusName);
            }
        }
        return statusResult;
    }

    /**
     * Return common prefix for keys stored in shared preferences.
     */
    public static String getPrefix() {
        // Equals the preferences file name used by getStatus and saveStatus, plus a trailing dot.
        return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager.";
    }

    /**
     * UI calls here to set the static current playlist.
     */
    static void setPlaylist(Playlist playlist) {
        // Stores the reference itself, so every component reading getCurrentPlaylist shares this
        // one object.
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist to disk.
     * @param filename The file to contain the serialized playlist data.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistIo while status is SAVING. onDestroy checks that status and leaves
            // this loader running so the save can finish.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save away from the error status and broadcast
                // below, which also handle a save that threw IOException.
                return;
            } catch (IOException errIO) {
                errIO.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Store status in shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored preference change together: the field serves broadcasts from
        // this instance, and the preference serves getStatus callers elsewhere.
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    /**
     * Broadcast filename of playlist that was just saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Save status in shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = this.getSharedPreferences(
            "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_f4e4a8ef34_6ed523764c.PlaylistManager",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (sharedPref != null) {
            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current status, plus optional information.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the error status first. The filename and playlist
        // ID are added only when they are not null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Attribute that provides access to static current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is expanding/caching the current playlist in progress?
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is loading/expanding the current playlist in progress?
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is the recorded status, read from shared preferences like
     * the other query helpers.
     */
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Initializes newly-created playlist manager service
     * and initializes its internal state.
     */
    public Audioplayer_1578956896_f4e4a8ef34_6ed523764c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1578956896_f4e4a8ef34_6ed523764c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, because every broadcast path
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is stopped unless a save is in progress, which lets the save finish writing.
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            if (playlistIo.isStarted() || playlistIo.isRunning()) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.STOP;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Intents are processed one at a time on the worker thread, so an expand or save queued
        // after a load sees the playlist that the load stored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit defaults to one day; createLoadIntent always
                // sets it, to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // No filename given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load up playlist.
                    boolean success;
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    success = playlist != null;
                    // Cancellation is checked before success, so a cancel reported by the flag,
                    // the loader or the expander gives CANCELLED_LOADING even if a playlist came
                    // back.
                    if (cancelled ||
                            (playlistIo != null && playlistIo.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // Broadcast result.
                        if (success) {
                            // Playlist loaded.
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast so receivers
                                // that call getCurrentPlaylist get the new one.
                                setPlaylist(playlist);
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // Playlist not loaded.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist an earlier load, expansion or setPlaylist call left in
                // the static field.
                Playlist playlistBeingCached = getCurrentPlaylist();
                String playlistID;
                if (playlistBeingCached != null) {
                    playlistID = playlistBeingCached.id;
                }
                else {
                    playlistID = null;
                }
                // Each resource ID defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns saving off. A null filename still reaches savePlaylist,
                // which records ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                Playlist playlistExpanded;
                // A cancel seen before work starts returns early. When there is no playlist, a
                // cancel is not reported here, and the null-playlist branch ends in
                // ERROR_EXPANDING.
                if (playlistBeingCached != null && cancelled) {
                    // Expanding was cancelled.
                    playlistExpanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBeingCached.id);
                    return;
                }
                else if (playlistBeingCached == null) {
                    // No playlist to expand.
                    playlistExpanded = null;
                } else {
                    Resources resources = this.getResources();
                    if (resources == null) {
                        // No resources to retrieve item info for expansion.
                        playlistExpanded = null;
                    } else {
                        // The expander starts from the cached playlist's id and title and copies
                        // its description, album, artist and image URL. It then takes item data
                        // from four parallel string arrays.
                        expander = new Playlist.PlaylistExpander(
                                playlistBeingCached.id,
                                playlistBeingCached.title);
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlistBeingCached.description;
                        expander.album = playlistBeingCached.album;
                        expander.artist = playlistBeingCached.artist;
                        expander.imageUrl = playlistBeingCached.imageUrl;
                        playlistExpanded = expander
                                .setItems(filenames, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // A cancel that happens while building takes priority over any result the build
                // returned.
                if (playlistBeingCached != null && expander != null && expander.isCancelled()) {
                    // Expanding was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else {
                    if (playlistExpanded != null) {
                        // Playlist expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces the
                        // static current playlist just below.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before broadcasting and before any save,
                        // which writes playlistExpanded directly.
                        setPlaylist(playlistExpanded);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(i);
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        // Unable to expand playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // User must call after loading or expanding the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; a null playlist ends in
                // ERROR_SAVING.
                Playlist playlistBeingSaved = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistBeingSaved, filename);
            } else {
                boolean cancelling = ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancelling = false;
        if (intent != null) {
            final String action = intent.getAction();
            cancelling = ACTION_CANCEL.equals(action);
            // Cancel any playlist loading or expanding currently in progress.
            if (cancelling) {
                // Sets the flag, stops the loader and cancels the expander, then asks the service
                // to stop, which leads to onDestroy.
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.STOP;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The intent is still passed on, so a cancel intent is also queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
