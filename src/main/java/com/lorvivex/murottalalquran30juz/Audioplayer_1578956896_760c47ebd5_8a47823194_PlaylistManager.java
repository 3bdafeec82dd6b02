/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent takes
 * queued intents one at a time on a worker thread, while onStartCommand sees a cancel at once on
 * the main thread and sets volatile flags that the worker checks. Each step records a
 * PlaylistStatus both in the status field and in a private SharedPreferences file, so other
 * components can poll it through readStatus, isLoading, isExpanding and isSaving. Results go out
 * as local broadcasts whose actions start with getActionPrefix. A static loadedPlaylist links the
 * steps: a load or expand replaces it, and expand and save read it, so they need a playlist set
 * earlier by a load, an expand or setLoadedPlaylist.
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

public class Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager
extends IntentService {
    private static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.action.CANCEL";
    /**
     * The EXTRA_ keys use a shorter prefix without the Audioplayer segment, so unlike the actions
     * they cannot be built from getActionPrefix.
     */
    static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_SETTINGS_FILE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; replaced after each successful load or
     * expand, and read by expand and save.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written by setStatus; broadcastError sends its name, so every caller
     * sets the error status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
        // a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the file loads, the loader is neither cancelled nor
     * stopped, and the age check passes; every other path returns null, and the error paths record
     * their status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus errorStatus;
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before load, so the age is measured from when the request started.
            long nowMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled or stopped loader returns null without touching status, leaving what
            // onHandleIntent set, normally LOADING.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isStopped()) {
                return null;
            }
            long ageMillis = nowMillis - this.playlistLoader.timestamp;
            // With maxAgeMillis 1000 and a timestamp 5000 ms before now, ageMillis is 5000 > 1000,
            // so the file is STALE; a negative age (timestamp after now) is stale too, and a
            // maxAgeMillis of 0 or less skips the check.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.playlistLoader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
            AudioService.playlistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fnfe) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(errorStatus);
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences props = contextWrapper.getSharedPreferences(PLAYLIST_SETTINGS_FILE, Context.MODE_PRIVATE);
        if (props != null && props.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(props.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action constant and broadcast action in this class starts with this string, so
     * receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // without writing a file.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Kept in the field so cancel and onDestroy can reach the loader while it saves.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Every state change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences props = this.getSharedPreferences(PLAYLIST_SETTINGS_FILE, Context.MODE_PRIVATE);
        if (props != null) {
            SharedPreferences.Editor editor = props.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage before returning, on the calling thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must allow for
        // either being absent.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, not the field, so they work from any context without a
     * running service; EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this manager, so they only work after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // When status is SAVING the loader is left running so the save can finish; otherwise an
        // active load or save is told to STOP.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.STOP;
        }
        // A running or pending expander is cancelled when the service goes away.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms only when the extra is absent; createLoadIntent always
            // supplies 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns: a cancel from onStartCommand, a cancelled
            // loader, or a cancelled expander kept from an earlier expand all end as
            // CANCELLED_LOADING, even if a playlist was built.
            if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast so receivers can fetch it
                // with getLoadedPlaylist.
                Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            // Reached for NOT_FOUND, ERROR_LOADING or STALE, and for a stopped loader not flagged
            // as cancelled, in which case the status sent still reads LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.getLoadedPlaylist();
            // Without a loaded playlist, expansion ends as ERROR_EXPANDING with neither filename
            // nor id in the broadcast.
            if (originalPlaylist != null) {
                String originalPlaylistId = originalPlaylist.id;
                // Each of the four extras must name a string-array resource; an absent one reads
                // as 0, which getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag is read unless filename is empty: for null or "list.json" it comes
                // from the extra, for "" it is false; a null filename with the flag set reaches
                // savePlaylist and ends as ERROR_SAVING.
                boolean saveNeeded = filename == null || !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops expansion before any resources are
                // read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Id and title come from the original, and author, image, description and
                        // link are copied below, so only the tracks differ in the built playlist.
                        this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.author = originalPlaylist.author;
                        this.playlistExpander.imageUrl = originalPlaylist.imageUrl;
                        this.playlistExpander.description = originalPlaylist.description;
                        this.playlistExpander.link = originalPlaylist.link;
                        expandedPlaylist = this.playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // expandedPlaylist stays null when getResources returned null, which leads to
                // ERROR_EXPANDING below.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        // The order is status, AudioService, static playlist, broadcast, then the
                        // optional save, so PLAYLIST_EXPANDED receivers can already read the new
                        // playlist and the save follows with its own status and broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_760c47ebd5_8a47823194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveNeeded) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, or ERROR_SAVING when nothing is loaded or the
            // filename is missing.
            this.savePlaylist(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
     * waiting behind the running request.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, nothing here clears it, so any load or expand this instance still
                // handles ends as cancelled.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.STOP;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
