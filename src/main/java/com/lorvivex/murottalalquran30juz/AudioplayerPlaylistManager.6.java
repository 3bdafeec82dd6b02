/*
 * Loads, expands and saves a playlist in the background, handling one queued intent at a time on
 * the IntentService worker thread. Each step is recorded through setStatus, which keeps the
 * volatile field and a STATUS entry in private shared preferences in step, so readStatus and the
 * is... helpers can report progress from any context. Results go out as local broadcasts whose
 * extras carry the filename, status name or playlist id. The static currentPlaylist links the
 * actions: LOAD and EXPAND set it, and EXPAND and SAVE read it, so an expand needs an earlier load
 * or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, setting flags
 * that the worker checks between steps.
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
 * Servicio por Intent que carga, expande y guarda la lista de reproducción
 * en segundo plano. Los resultados se anuncian mediante emisiones locales
 * y el estado se guarda en las preferencias compartidas
 * (ver {@link #readStatus(android.content.ContextWrapper)}).
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus. It is volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader for the current load or save. A new one is created for each, and CANCEL or onDestroy
     * stop it through its loaderState.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Expander from the latest EXPAND. CANCEL cancels it, and so does onDestroy if it is still
     * running or pending.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by the same instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcasts deliver intents only within the application.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance and is shared with callers of
     * getCurrentPlaylist. Only a successful LOAD or EXPAND replaces it here.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1578956899_d9890642dc_591db16f37_PlaylistManager");
    }

    /**
     * Carga un archivo de lista de reproducción.
     * @param uri El nombre del archivo de la lista de reproducción a cargar.
     * @param maxAgeMillis La antigüedad máxima en milisegundos (cero o negativo: sin límite).
     * @return La lista de reproducción cargada o nulo si no se pudo cargar.
     */
    private Playlist loadPlaylist (final String uri,
                                            final long maxAgeMillis)
    {
        // Stays null unless the file is actually read, so stale, missing, failed and cancelled
        // loads all return null.
        Playlist playlist = null;

        // Stored in the field before open so that CANCEL and onDestroy can reach this load while
        // it runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            final long now = System.currentTimeMillis();
            playlistLoader.open(this, uri);
            // A failure records ERROR_LOADING. A cancel returns without changing status, and
            // onHandleIntent then replaces LOADING with CANCELLED_LOADING.
            if (this.playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
                return null;
            // Example: with maxAgeMillis 86400000 (one day) and a file last modified 90000000 ms
            // before now, the age exceeds the limit, so STALE is recorded and nothing is read. A
            // negative age (modified after now) is stale too. A maxAgeMillis of 0 skips this test.
            final long ageMillis = now - this.playlistLoader.lastModified;
            if (maxAgeMillis > 0
                    && (ageMillis < 0 || ageMillis > maxAgeMillis))
                setStatus(PlaylistStatus.STALE);
            else {
                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED. If read
                // throws IOException, status becomes ERROR_LOADING and null is returned.
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Obtiene el estado de la lista de reproducción guardado en las preferencias.
     * @param context Contexto con el que se leen las preferencias.
     * @return El estado guardado,
     * o {@link PlaylistStatus#UNKNOWN} si no hay ninguno.
     */
    static PlaylistStatus readStatus (final ContextWrapper context)
    {
        // Returned when the preferences are unavailable or hold no STATUS entry.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one used in saveStatus, or the stored state would never be
        // seen here.
        final SharedPreferences preferences = context.getSharedPreferences(
              "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager",
              MODE_PRIVATE);
        if (preferences == null) {
            return status;
        }
        else if (preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name of
            // PlaylistStatus.
            status = PlaylistStatus.valueOf(preferences.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Action and broadcast strings in this class begin with this prefix followed by "action."
        // or "broadcast.". The extra keys use a shorter prefix.
        return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.";
    }

    /**
     * Sets the base that the next EXPAND reads and that SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String uri) {
        // Invalid input records ERROR_SAVING without SAVING first. With a null uri, broadcastError
        // leaves out the filename extra.
        if (playlist == null || uri == null || "".equals(uri)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so CANCEL can stop it. onDestroy leaves it running
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, uri);
                // SAVED is recorded before PLAYLIST_SAVED is broadcast, so a receiver calling
                // readStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(uri);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(uri, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy. The preference entry is what readStatus
        // returns to other components.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, value.name());
                // commit writes synchronously, so the new status is stored before the next step of
                // the handler runs.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the status before broadcasting.
        // Filename and playlist id are added only when they are non-null.
        intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = 
            readStatus(context);
        return status == PlaylistStatus.LOADING 
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = 
            readStatus(context);
        return status == PlaylistStatus.SAVING 
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Crea la intención que pide cargar la lista de reproducción sin límite de antigüedad.
     * @param context Contexto del servicio.
     * @param uri Nombre del archivo de la lista de reproducción que se cargará.
     * @return Intención que se enviará al servicio.
     */
    static Intent createLoadIntent(final Context context, final String uri) {
        final Intent intent = new Intent("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.action.LOAD",
                null, context, AudioplayerPlaylistManager.class);
        intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", uri);
        // 0 turns off the age check in loadPlaylist. A LOAD intent without this extra falls back
        // to a one-day limit in onHandleIntent.
        intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A running load is stopped, but not when the status is SAVING, so a save in progress is
        // left to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
            this.playlistLoader.loaderState = Playlist.PlaylistLoader.LoaderState.LOADER_STOP;
        if (this.playlistExpander != null
                && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (final Intent intent)
    {
        // A null intent is ignored and changes no status.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is recorded before the uri is checked, so isLoadingOrExpanding is true for
            // the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String uri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            // A null or empty uri gets an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
            if (uri == null || "".equals(uri)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(uri, null);
                return;
            }
            final Playlist playlist = loadPlaylist(uri, maxAgeMillis);
            // Cancellation wins over the result: a playlist that did load is dropped, and
            // currentPlaylist is not changed. A cancelled expander from an earlier EXPAND in this
            // instance also counts.
            if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(uri, null);
                return;
            }
            if (playlist != null) {
                final Intent playlistIntent = new Intent();
                playlistIntent
                        .setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
                // the new playlist.
                currentPlaylist = playlist;
                playlistIntent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", uri);
                playlistIntent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(playlistIntent);
            } else {
                // broadcast playlist not loaded
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", uri);
                broadcastManager.sendBroadcast(notLoadedIntent);
             }
            }
        else if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once, so the rest of the expansion works from one base even if
                // setCurrentPlaylist runs in the meantime.
                final Playlist basePlaylist = currentPlaylist;
                // With no base, the error broadcast carries neither a filename nor an id.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                // A missing extra leaves the id at 0. getStringArray cannot resolve 0 and throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String uri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING set and a uri that is not empty. A null uri
                // passes this test and reaches savePlaylist, which records ERROR_SAVING.
                final boolean save = !"".equals(uri)
                        && intent
                        .getBooleanExtra(
                                "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    // If resources is null, playlist stays null and the ERROR_EXPANDING branch
                    // below handles it.
                    if (resources != null) {
                        // The expander is stored before addTracks and build run, so a CANCEL
                        // arriving meanwhile can call cancel on it.
                        this.playlistExpander = new Playlist.PlaylistExpander(
                                basePlaylist.id, basePlaylist.title);
                        final String files[] = resources.getStringArray(filesResId);
                        final String titles[] = resources
                                .getStringArray(titlesResId);
                        final String types[] = resources.getStringArray(typesResId);
                        final String descriptions[] = resources.getStringArray(descriptionsResId);
                        // The new playlist keeps the base's id, title, description, image,
                        // category and author. Only the tracks come from the four resource arrays.
                        this.playlistExpander.description = basePlaylist.description;
                        this.playlistExpander.imageUri = basePlaylist.imageUri;
                        this.playlistExpander.category = basePlaylist.category;
                        this.playlistExpander.author = basePlaylist.author;
                        playlist = this.playlistExpander.addTracks(files, titles,
                                        descriptions, types).build();
                    }
                }
                // Checked before the null test, so a cancel is reported even when build returned a
                // playlist.
                if (this.playlistExpander != null
                        && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                // The order is EXPANDED, AudioService, currentPlaylist, broadcast, then the
                // optional save. The save therefore writes the expanded playlist, and SAVING or
                // SAVED then replaces EXPANDED in the stored status.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                final Intent expandedIntent = new Intent();
                expandedIntent
                        .setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandedIntent
                        .putExtra(
                                 "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                if (save)
                    savePlaylist(playlist, uri);
            } else if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            } else if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds. A null playlist or uri ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String uri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, uri);
            }
    }

    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread as soon as an intent arrives, while onHandleIntent waits
        // behind queued intents. That is why CANCEL can reach work already running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_d9890642dc_591db16f37.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag covers work that has not yet created a loader or expander. Stopping the
                // loader and cancelling the expander cover work already in progress.
                this.cancelled = true;
                if (this.playlistLoader != null)
                    this.playlistLoader.loaderState = Playlist.PlaylistLoader.LoaderState.LOADER_STOP;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued by super, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
