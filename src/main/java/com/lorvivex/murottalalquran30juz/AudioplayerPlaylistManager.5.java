/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Every request moves a
 * PlaylistStatus that setStatus keeps both in a volatile field and in private SharedPreferences,
 * so the static is...() helpers can read it from any component. A loaded or expanded playlist
 * lands in the static currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist
 * has to come before either. A CANCEL intent is acted on in onStartCommand by flagging the service
 * and stopping any live loader or expander.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Every request action and broadcast action shares this prefix, and getActionPrefix hands it
     * to other components.
     */
    private static final String ACTION_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_c91c4f0e59_75d75425b1.PlaylistManager.";
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * onHandleIntent reads these extras; the four res-ID extras name string arrays, and a missing
     * one reads as 0.
     */
    protected static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file that holds the last status under KEY_STATUS.
     */
    protected static final String STATUS_STORE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_c91c4f0e59_75d75425b1.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    protected static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    protected static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS: 1000 * 60 * 60 * 24 = 86,400,000
     * ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile, like loader and expander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives a single service instance in the process; LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1578956899_c91c4f0e59_75d75425b1_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file loaded through this intent
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If open was
     * cancelled, the status is left to the caller. If it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field so a CANCEL or onDestroy can stop this load from the main thread.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            long loadingStart = System.currentTimeMillis();
            loader.open(this, filename);
            if (! (loader.isCancelled() || loader.hasFailed())) {
                // Age is loadingStart minus the file's timestamp; with maxAge 86,400,000 an age of
                // 3,600,000 reads the file as FRESH, while 90,000,000, or a negative age from a
                // timestamp after loadingStart, gives STALE.
                long age = loadingStart - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent sets
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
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
     * Reads the status that saveStatus wrote and returns UNKNOWN when the key is absent; the
     * stored string must be a PlaylistStatus name because valueOf parses it.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and ends as ERROR_SAVING with an
     * error broadcast, as does an IOException from write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so a CANCEL can set its state to STOP during the write, while
            // onDestroy leaves it running as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal; commit
     * writes synchronously, so the stored value is in place before the next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as ERROR_SAVING or CANCELLED_EXPANDING, so
        // receivers can tell failures apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any component without
     * holding a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcaster, and onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, a live loader is left alone so a write in progress is not stopped;
        // otherwise a reading or writing loader is told to STOP, and a pending or running expander
        // is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                // A missing extra falls back to one day; a value of 0 or less turns off the age
                // check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The service's cancel flag, a cancelled loader or a cancelled expander each
                    // turn this load into CANCELLED_LOADING, even when a playlist was read.
                    if ((cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcast = null;
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers whether the playlist was STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left; with
                // none, it ends as ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist expandeePlaylist = currentPlaylist;
                if (expandeePlaylist != null) {
                    Playlist playlist = null;
                    final String expandeePlaylistId = expandeePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still honours the extra,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so an earlier CANCEL skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandeePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a CANCEL or onDestroy can
                            // cancel it; it is built from the source's id and title and takes its
                            // artist, image, album and genre.
                            expander = new Playlist.PlaylistExpander(expandeePlaylist.id, expandeePlaylist.title);
                            // The four arrays come from the intent's resource ids and go to expand
                            // in this order: files, titles, descriptions, track types.
                            String[] expandees = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.artist = expandeePlaylist.artist;
                            expander.image = expandeePlaylist.image;
                            expander.album = expandeePlaylist.album;
                            expander.genre = expandeePlaylist.genre;
                            playlist = expander.expand(expandees, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }

                    // Cancellation takes precedence: a cancelled expander reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandeePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist switches to the expanded one only below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast;
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist here means a later SAVE also writes the
                        // expanded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // Runs after the EXPANDED broadcast on this worker thread, moving status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandeePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            // The cancel work already happened in onStartCommand; this queued copy is only
            // consumed.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker thread may still be busy with the
            // very request being cancelled, so a queued CANCEL would arrive too late.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again stops a reading or writing loader
                // unless SAVING and cancels a pending or running expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
