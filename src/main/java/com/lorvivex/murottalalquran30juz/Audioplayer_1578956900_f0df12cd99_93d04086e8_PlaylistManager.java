/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the status
 * field and, through setStatus, in private shared preferences. The static isLoading, isExpanding
 * and isSaving checks can therefore read progress from any ContextWrapper without a service
 * instance. A successful load or expand replaces the static currentPlaylist, which an expand then
 * uses as its source and a save writes out. Cancel requests bypass the queue in onStartCommand,
 * setting flags that onHandleIntent checks after the long-running work returns.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager extends IntentService
{
    /**
     * Action names start with the getActionPrefix string. The first three requests are handled in
     * onHandleIntent, and ACTION_CANCEL also in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this app
     * process get them. ERROR carries EXTRA_STATUS to tell which step failed.
     */
    private static final String ACTION_LOADED = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.acmeapps.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The same preferences file is read by the static readStatus and written by writeStatus.
     * STATUS_KEY holds the enum constant name.
     */
    private static final String PLAYLISTS_PREFS_NAME = "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so it outlives each service instance and other components can read it through
     * getCurrentPlaylist. It is set after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to stop work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand when a cancel arrives. onHandleIntent reads it on the worker
     * thread after loading and before expanding.
     */
    private volatile boolean cancelled;

    public Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager");
    }

    /**
     * With maxAge 0, loadPlaylist skips the age check and reads the file however old it is. The
     * one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed to open.
     * A cancel leaves the status at LOADING, as set by the caller; a failed open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        try
        {
            // The current time is taken before open, so the age is measured from the start of the
            // request.
            long t = System.currentTimeMillis();
            loader.open(this, fileName);
            if (!(loader.isCancelled() || loader.hasFailed()))
            {
                long dif = t - loader.timestamp;
                // A non-positive limit disables the check; otherwise the file must not be dated in
                // the future. Example: a limit of 86,400,000 ms and a timestamp 7,200,000 ms
                // earlier give dif 7,200,000, so the file is read. A timestamp 1 ms ahead gives
                // dif -1 and STALE.
                if ((maxAgeMillis <= 0) || ((dif >= 0) && (dif <= maxAgeMillis)))
                {
                    ret = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(ret);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException extends IOException, so it must be caught first to give
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return ret;
    }

    // if exists read the status. if not exists or read error return "Unknown"
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        String prefsName = PLAYLISTS_PREFS_NAME;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads only when the key exists. valueOf needs the stored text to be an enum constant
            // name, which writeStatus stores with name().
            if(prefs.contains(STATUS_KEY))
                ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * This is the shared start of every ACTION_ constant, so receivers can use it to match this
     * service's actions.
     */
    public static String getActionPrefix()
    {
        return "com.acmeapps.murottalalquran30juz.Audioplayer_1578956900_f0df12cd99_93d04086e8.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist p, String fileName)
    {
        IOException ioException = null;
        // A null playlist, null name or empty name skips the save and falls through to the error
        // path below.
        if ((p != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // broadcast service finished saving
                broadcastSaved(fileName);
                // Returning here keeps the error status and broadcast below for failures only.
                return;
            }
            catch (IOException e)
            {
                ioException = e;
                ioException.printStackTrace();
            }
        }
        // broadcastError is called after setStatus so the broadcast's EXTRA_STATUS reads
        // ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change is persisted at once, so the static checks see it from other components.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(STATUS_KEY,status);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_FILENAME,fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus value)
    {
        String prefsName = PLAYLISTS_PREFS_NAME;
        SharedPreferences prefs = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key,value.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name so the receiver can tell which operation failed. The file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_FILENAME,fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_PLAYLIST_ID,playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus s = readStatus(ctx);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus s = readStatus(ctx);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here so it is ready before onHandleIntent, which runs only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader doing a save is left to finish, so a playlist file being written is not cut
        // short. Loads are told to stop.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if(loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
        }
        if (expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the name is checked, so an empty name goes straight
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day in milliseconds
                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist p = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over any result. A playlist read just before the cancel is
                    // not stored in currentPlaylist, and CANCELLED_LOADING is reported.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (p != null)        // broadcast service finished loading
                    {
                        if (p != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = p;
                            broadcast.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcast.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // broadcast service not loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcast.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_FILENAME,fileName);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Expanding needs a loaded playlist. With none, it ends at ERROR_EXPANDING with no
                // playlist id.
                Playlist oldp = currentPlaylist;
                String playlistId = null;
                if (oldp != null)
                {
                    playlistId = oldp.id;
                    // Resource ids default to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING. Example: name "" with the flag set gives no save, and name "a"
                    // with the flag false also gives no save.
                    boolean saveAfterExpand = ((!"".equals(fileName))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)));
                    // A cancel that arrived while this intent waited in the queue stops the expand
                    // before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldp.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(oldp.id, oldp.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] desc = res.getStringArray(descsResId);
                            String[] trackType = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the old playlist's artist, artwork,
                            // album and genre.
                            expander.artist = oldp.artist;
                            expander.artwork = oldp.artwork;
                            expander.album = oldp.album;
                            expander.genre = oldp.genre;
                            p = expander.expand(files,titles,desc,trackType).getResult();
                        }
                    }

                    // Checked after expand returns, since onStartCommand can cancel the expander
                    // while it runs.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldp.id);
                    }
                    else if (p != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist;
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcast.putExtra(Audioplayer_1578956900_f0df12cd99_93d04086e8_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                        {
                            savePlaylist(p,fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. With no current playlist it ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist oldp = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(oldp,fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
        // reach a load or expand already running on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
