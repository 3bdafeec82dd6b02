/*
 * Loads a playlist from a file, expands the last loaded playlist with track lists taken from
 * string-array resources, and saves it back, handling one intent at a time on the IntentService
 * worker thread. Each step records its progress through setStatus, which sets the volatile field
 * and commits the status name to private SharedPreferences, so activities can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The static lastPlaylist
 * links the actions: a successful load or expand stores it, and expand and save both start from
 * it, so EXPAND and SAVE need a prior load or setCurrentPlaylist. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still busy.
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

public class Audioplayer_1578956900_aca8dc063d_9ef6b2c890_PlaylistManager extends IntentService {
    // current state of loading, expanding or saving
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // indicates if loading or expanding of playlist has been cancelled
    private volatile boolean cancelled;

    // last loaded or expanded playlist, used for expanding and saving
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each load, save or expand; volatile because onStartCommand and onDestroy flag
     * them for cancellation from the main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //playlist status information
    private static final String PREFS_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ string above starts with this prefix; the EXTRA_ keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_aca8dc063d_9ef6b2c890.PlaylistManager.";
    }

    public Audioplayer_1578956900_aca8dc063d_9ef6b2c890_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1578956900_aca8dc063d_9ef6b2c890_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for this service that loads the playlist from the given file.
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1578956900_aca8dc063d_9ef6b2c890_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
        // loaded; without this extra, onHandleIntent would apply its default of 86400000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers need this before onHandleIntent runs, and onHandleIntent is only
        // reached after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel activity loading, but not saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader also does the writing in savePlaylist, which is why a SAVING status
            // exempts it from this cancel.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // cancel activity expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load playlist denoted by filename.
     *
     * @param filename File to load playlist from
     * @return Playlist instance or null if unable to load it
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the header is read, so age is measured from the start of
            // the load, and a maxAge of 0 or less skips the age test. Example: with maxAge
            // 86400000, a header timestamp 3600000 ms old gives age 3600000 and the playlist is
            // read; a timestamp later than now gives a negative age and STALE.
            long now = System.currentTimeMillis();

            // readHeader fills loader.timestamp; the body is read only after the header has passed
            // the checks below.
            loader.readHeader(this, filename);

            // check if loader has been cancelled in between by another thread
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    // Only this path returns a non-null playlist, and AudioService is told about
                    // it before onHandleIntent broadcasts the result.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    playlist = null;
                    // STALE leaves the file body unread; onHandleIntent then sends
                    // PLAYLIST_NOT_LOADED with this status.
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                // A failure sets ERROR_LOADING here. onHandleIntent reports the cancel.
                playlist = null;
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first
            // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    static PlaylistStatus readStatus(ContextWrapper serviceOrActivity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the preferences written by saveStatus, so any activity or service given here sees
        // the worker's progress.
        SharedPreferences prefs = serviceOrActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored status the result is UNKNOWN; a stored name is turned back into the
        // enum with valueOf.
        if (prefs != null && prefs.contains(STATUS)) {
            String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }


    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets other code give EXPAND and SAVE a playlist to work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1578956900_aca8dc063d_9ef6b2c890_PlaylistManager.lastPlaylist = playlist;
    }


    static boolean isLoading(ContextWrapper serviceOrActivity) {
        PlaylistStatus status = readStatus(serviceOrActivity);
        // EXPANDING counts as loading here and as saving in isSaving, so a running expand reports
        // true from both.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper serviceOrActivity) {
        PlaylistStatus status = readStatus(serviceOrActivity);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper serviceOrActivity) {
        PlaylistStatus status = readStatus(serviceOrActivity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus aStatus) {
        // Every status change goes through here, so the field and the stored copy hold the same
        // value.
        status = aStatus;
        saveStatus(STATUS, aStatus);
    }

    private void saveStatus(String field, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(field, value.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; keeping it in the field lets a
            // CANCEL reach it, while onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error report below; an
                // IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so readers see the load in progress even when the
                // filename check below fails.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the extra get a max age of 86400000 ms; createLoadIntent sends
                // 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes precedence over any result: the service flag, a loader
                    // cancelled mid-read or a cancelled expander each report CANCELLED_LOADING,
                    // and the loaded playlist is dropped.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the base for later EXPAND and SAVE intents.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    } else {
                        // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                String playlistId;
                // EXPAND works only on a playlist already loaded or set through
                // setCurrentPlaylist.
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    // id of the playlist being expanded, reported with errors
                    playlistId = lastPlaylist.id;
                    // The four array ids default to 0, which names no resource, so a caller must
                    // pass all of them for getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is considered only when the filename is not the empty string; a
                    // missing filename passes this test and leaves savePlaylist to report
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (lastPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // takes over its HTML and mp3 media paths, base URL and parent id.
                            expander = new Playlist.PlaylistExpander(
                                    lastPlaylist.id
                                    , lastPlaylist.name
                            );
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            expander.htmlMediaPath = lastPlaylist.htmlMediaPath;
                            expander.mediaPath = lastPlaylist.mp3MediaPath;
                            expander.baseUrl = lastPlaylist.baseUrl;
                            expander.parentId = lastPlaylist.parentId;

                            // expand() runs on the worker thread, and onStartCommand can stop it
                            // meanwhile through expander.cancel().
                            playlist = expander.setTracks(
                                    files
                                    , titles
                                    , descriptions
                                    , trackTypes
                            ).expand();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked after expand() returns, so a cancel during expansion discards any
                    // result and reports CANCELLED_EXPANDING with the original playlist id.
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Runs before lastPlaylist is replaced, and AudioService receives the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces lastPlaylist for later EXPAND and SAVE
                        // intents.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save's ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the checks in savePlaylist, which sets it again only
                // when it goes on to write.
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever lastPlaylist holds; a null one is reported as ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request right away, before any queued intent
     * reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent may
        // still be busy with an earlier one, so a CANCEL can reach the running loader or expander
        // only here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then runs its own cancellation
            // checks on the loader and expander.
            stopSelf();
        }

        // super queues the intent for the worker thread, as it does for every other action.
        return super.onStartCommand(intent, flags, startId);
    }
}
