/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. Every state change goes through setStatus, which stores it in
 * a field and in private shared preferences, so the static helpers can read the last status from
 * any context without a service instance. A successful load or expand stores its playlist in the
 * static currentPlaylist, which later expand and save requests take as their input, so one of
 * those must follow a load or a setCurrentPlaylist call. Cancel requests are caught in
 * onStartCommand, before they are queued, and flag the running loader or expander to stop.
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

import static com.lorvivex.murottalalquran30juz.PlaylistStatus.*;

/**
 * The IntentService base passes each started intent to onHandleIntent on one worker thread, so a
 * later request waits until the current one returns; onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager extends IntentService {
    // Action prefix
    private static final String PREFERENCES_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.PlaylistManager";
    /**
     * Every request and broadcast action below is built from this prefix, and getActionPrefix
     * returns it for callers that match on it.
     */
    private static final String ACTION_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.PlaylistManager.";
    /**
     * Key under which the status enum's name is stored.
     */
    private static final String PREF_STATUS = "STATUS";

    // Receiver broadcasts
    private static final String ACTION_RECEIVER_BROADCAST_PREFIX = ACTION_PREFIX+"broadcast"+".";
    /**
     * Sent with the filename and playlist id after a load yields a playlist; currentPlaylist
     * already holds that playlist when it goes out.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_RECEIVER_BROADCAST_PREFIX+"PLAYLIST_LOADED";
    /**
     * Sent when a load is neither cancelled nor successful; EXTRA_STATUS then holds the status
     * loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_RECEIVER_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_RECEIVER_BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_RECEIVER_BROADCAST_PREFIX+"PLAYLIST_SAVED";
    /**
     * Sent for cancellations and failures of any request; the filename or playlist id is added
     * only when it is known.
     */
    public static final String ACTION_ERROR = ACTION_RECEIVER_BROADCAST_PREFIX+"ERROR";

    // Manager actions
    private static final String ACTION_MANAGER_ACTION_PREFIX = ACTION_PREFIX+"action"+".";
    /**
     * Handled in onHandleIntent, except CANCEL, which takes effect in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_MANAGER_ACTION_PREFIX+"LOAD";
    public static final String ACTION_EXPAND = ACTION_MANAGER_ACTION_PREFIX+"EXPAND";
    public static final String ACTION_SAVE = ACTION_MANAGER_ACTION_PREFIX+"SAVE";
    public static final String ACTION_CANCEL = ACTION_MANAGER_ACTION_PREFIX+"CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    /**
     * Expand request extras: ids of string-array resources passed to the expander; a missing extra
     * reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    /**
     * Source file for a load, target file for a save, and optional target for saving after an
     * expand.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

    /**
     * Load limit on file age in milliseconds; if absent, one day is used, and zero or less means
     * no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    /**
     * Expand flag: also write the expanded playlist to EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    // State
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy signal them from the
     * main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request; nothing in this class resets it, so a load or expand handled
     * afterwards by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance and is shared by requests and the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, since every result path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loader
        if (status!= SAVING){
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())){
                playlistFile.command = Playlist.PlaylistLoader.Command.STOP;
            }
        }
        if (playlistExpander != null){
            if (playlistExpander.isPending() || playlistExpander.isRunning()){
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    public Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 makes loadPlaylist skip the age test, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent();
        intent.setAction(ACTION_LOAD);
        intent.setClass(context, Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These read the persisted status, so they reflect the latest setStatus call even from another
     * component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper){
        return readStatus(wrapper) == EXPANDING;
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Falls back to UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper){
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)){
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Field first, then preference, so broadcasts and the static readers see the same value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String pref_status, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(pref_status, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading, so the static checks report LOADING while loadPlaylist runs.
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)){
                    Playlist mm = loadPlaylist(filename, maxAge);

                    // Cancellation takes precedence over the result: a playlist read before the
                    // cancel arrived is not broadcast as loaded.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())){
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else{
                        // With no playlist, loadPlaylist has already set the status the not-loaded
                        // broadcast carries.
                        if (mm != null) {
                            broadcastPlaylistLoadedStatus(mm, filename);
                        }else{
                            broadcastNotLoaded(filename);
                        }
                    }
                }else{
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expand the current playlist unless cancelled
                Playlist pexpanded = null;
                // Expansion works on the statically held playlist; without one the request ends as
                // ERROR_EXPANDING.
                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String s_id = p.id;
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String output_filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expanded broadcast.
                boolean savePlaylist =
                        !"".equals(output_filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point aborts without reading any resources.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }else{
                    Resources resources = getResources();
                    if (resources != null){
                        // The expander takes the source id and title and is given its author,
                        // image, description and category, so these go into the build along with
                        // the resource tracks.
                        playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descs_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        playlistExpander.author = p.author;
                        playlistExpander.imageUrl = p.imageUrl;
                        playlistExpander.description = p.description;
                        playlistExpander.category = p.category;

                        // Arrays are passed in the order files, titles, descriptions, track types;
                        // a cancel during addTracks or build is caught by the check below.
                        pexpanded = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
                    }
                }
                // Checked after building, so a cancel sent mid-expansion discards the result.
                if (playlistExpander != null && playlistExpander.isCancelled()){
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, s_id);
                }else{
                    if (pexpanded != null) {
                        setStatus(EXPANDED);

                        // AudioService is notified with the expanded playlist.
                        // The broadcast below then replaces currentPlaylist with the expanded one.
                        AudioService.notifyPlaylistExpanded(pexpanded);

                        broadcastPlaylistExpanded(pexpanded);
                        // Saving comes after the expanded broadcast, so currentPlaylist already
                        // holds the expanded playlist; the status then moves from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(pexpanded, output_filename);
                        }
                    }else{
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, s_id);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                setStatus(SAVING);
                Playlist mm = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(mm, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel reaches the loader and expander here while the worker may still be busy
            // with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null){
                    playlistFile.command = Playlist.PlaylistLoader.Command.STOP;
                }
                if (playlistExpander != null){
                    playlistExpander.cancel();
                }
                // stop the service immediately
                stopSelf();
            }
        }

        // The cancel intent is still queued by the base class, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads through a new loader kept in playlistFile so a cancel can stop it, then accepts the
     * result only if it is fresh enough; now is taken before the read, so read time does not add
     * to the age. Example: maxAge one day (86,400,000 ms) and a file two hours old give age
     * 7,200,000, so FRESH and a playlist; two days old gives STALE and null; a timestamp after now
     * gives a negative age, so STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();

            playlistFile.read(this, filename);

            // A cancelled read that did not fail sets no status here; onHandleIntent reports it as
            // cancelled.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age = now - playlistFile.timestamp;

                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) { // age less than maxAge
                    result = playlistFile.toPlaylist(this);
                    setStatus(FRESH);
                    // AudioService is told as soon as a fresh playlist is built, before
                    // onHandleIntent decides whether to report it.
                    AudioService.notifyPlaylistLoaded(result);
                }else{
                    setStatus(STALE);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // A missing file gets its own status, separate from other read errors.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return result;
    }

    /**
     * SAVED and its broadcast follow only when write returns without throwing; rejected input or
     * an IOException ends in ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null &&
                filename != null &&
                !"".equals(filename)){
            setStatus(SAVING);

            // Kept in playlistFile so cancel and onDestroy can reach it; onDestroy leaves it
            // running while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            try {
                playlistFile.write(this, filename);
                saved = true;
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved){
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets currentPlaylist before sending, so PLAYLIST_LOADED receivers can read it through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoadedStatus(Playlist result, String filename){
        if (result != null){
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager.currentPlaylist = result;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Also replaces currentPlaylist before sending, so receivers and later saves see the expanded
     * playlist.
     */
    private void broadcastPlaylistExpanded(Playlist result){
        if (result != null){
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager.currentPlaylist = result;
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the status set during loading, so receivers can tell a stale file from a missing or
     * failed one.
     */
    private void broadcastNotLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlist_id){
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Supplies the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1578958406_a63d7e19d0_ffd1d57d78_PlaylistManager.currentPlaylist;
    }

}
