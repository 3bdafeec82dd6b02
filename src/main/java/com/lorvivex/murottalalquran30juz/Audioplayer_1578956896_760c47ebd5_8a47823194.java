/*
 * Shows the playlist in a one-column list and drives the audio cache and playback from each row.
 * On create it registers local receivers for the playlist manager's and the cache's broadcasts,
 * binds AudioCacheService and asks the manager to load the saved playlist. A PLAYLIST_NOT_LOADED
 * reply makes it seed a playlist from resources and ask the manager to expand and save it, while
 * LOADED or EXPANDED shows the result. Row actions go through cacheService, so they do nothing
 * until the binding connects, and track info is read from a cached or freshly fetched file and
 * shown in dialogs.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorvivex.murottalalquran30juz.CacheItem.CacheStatus;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The player's screen: the playlist's tracks. */
public class Audioplayer_1578956896_760c47ebd5_8a47823194 extends Activity {
    /**
     * Name of the app-private file that the playlist is loaded from and saved to.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Passed to setCurrentCache when the cache service connects.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.json";
    private static final String AUDIO_CACHE_PREFIX = "com.lorvivex.murottalalquran30juz.AudioCache.broadcast.";
    private static final String PLAYLIST_PREFIX =
            Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.getActionPrefix();

    DetachingRecyclerView trackList;
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until onServiceConnected and again after a disconnect; every method here that uses it
     * checks for null first.
     */
    AudioCacheService cacheService;

    /** Dialog 2 shows a track's info, dialog 3 shows while it loads. */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    /** The file a track's info is fetched into. */
    String downloadFilename;
    /**
     * Filled by the track-info listeners; formatTrackInfo uses all of these except infoComment.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Until this is set, updateViews shows an empty message.
     */
    boolean trackInfoReady;
    private String trackInfoText = "";
    /**
     * The dialog built for id 2, kept so that updateViews can change its message while it is
     * showing.
     */
    private AlertDialog trackInfoDialog;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose getService returns the running service; the cast
            // is unchecked.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentCache(AUDIO_CACHE_FILENAME);
            // Rows drawn before the connection show empty cache items, so they are redrawn now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Each AudioCache broadcast redraws the rows. An ERROR's message (ERROR_MESSAGE) is shown. One
     * without a message (a cache file not found yet) is not shown.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((AUDIO_CACHE_PREFIX + "ERROR").equals(intent.getAction())) {
                String message = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.ERROR_MESSAGE");
                if (message != null && !message.isEmpty()) {
                    showToast(message);
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both replies show the playlist the manager currently holds; the broadcast itself
            // carries no playlist.
            if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.getLoadedPlaylist());
            } else if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // There is no saved playlist yet, so one is built from resources.
                expandPlaylist();
            } else if ((PLAYLIST_PREFIX + "broadcast.ERROR").equals(action)) {
                // The manager's status extra is formatted into the shown message.
                showToast(getString(R.string.unable_to_load_playlist, intent.getStringExtra(
                        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_STATUS)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        // Each playlist action is the manager's prefix, then "broadcast.", then the name, and must
        // match what the manager sends.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PLAYLIST_PREFIX + "broadcast." + broadcast);
        }
        // The senders add CATEGORY_DEFAULT, and an intent matches a filter only if the filter
        // lists all of its categories, so without this every broadcast would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        IntentFilter cacheFilter = new IntentFilter();
        // These names are joined straight to AUDIO_CACHE_PREFIX, so this receiver never gets the
        // Loader's, Saver's or Updater's broadcasts, which use their own prefixes.
        for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            cacheFilter.addAction(AUDIO_CACHE_PREFIX + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        // Initialised with the application context, which outlives this activity.
        NetworkUtil.init(getApplicationContext());
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The receivers are registered before the load starts, so its reply broadcast is not
        // missed.
        startService(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        // A running playlist load is cancelled only when the screen is closing for good, not when
        // it is recreated, for example on rotation.
        if (isFinishing() && Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.isLoading(this)) {
            startService(new Intent(PLAYLIST_PREFIX + "action.CANCEL", null, this,
                    Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.class));
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.store_link) {
            new Googleplay_1578956900_8e973e8a6b_13e6d8d121().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Seeds the playlist that is not expanded yet and has the service build its tracks and save it. */
    private void expandPlaylist() {
        // A playlist with metadata but no tracks is set as the manager's loaded playlist before
        // EXPAND is sent.
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.title = getString(R.string.playlist_title);
        playlist.author = getString(R.string.playlist_author);
        playlist.imageUrl = getString(R.string.playlist_image_url);
        playlist.description = getString(R.string.playlist_description);
        playlist.link = getString(R.string.playlist_link);
        Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.setLoadedPlaylist(playlist);
        Intent intent = new Intent(PLAYLIST_PREFIX + "action.EXPAND", null, this,
                Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.class);
        // The extras name four parallel resource arrays for the tracks, the file to save to, and a
        // request to save after expanding.
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the list as it was.
        if (playlist != null) {
            adapter.tracks = playlist.tracks;
            adapter.notifyDataSetChanged();
            ImageView image = findViewById(R.id.playlist_image);
            image.setVisibility(TextUtils.isEmpty(playlist.imageUrl) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(playlist.imageUrl)) {
                Glide.with(this).load(playlist.imageUrl).into(image);
            }
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** Plays a cached track at once; a track not cached is downloaded, then played. */
    void play(AudioItem item) {
        if (cacheService == null) {
            return;
        }
        // The cache's flag and the file on disk must both agree; a flagged file that has since
        // been removed falls through to a new download.
        if (cacheService.isFileCached(item.uri) && new File(cacheService.getFilePath(item.uri)).exists()) {
            startService(AudioService.createPlayIntent(this, cacheService.getFilePath(item.uri)));
            return;
        }
        // The autoplay path is built from the service's cache folder and the URI's file name.
        String path = new File(cacheService.getCachePath(), AudioCacheService.extractFileName(item.uri)).getPath();
        // PendingIntents are matched by their data, so each track path gets its own, and asking
        // again for the same path updates the existing one.
        PendingIntent autoplay = PendingIntent.getService(this, 0, AudioService.createPlayIntent(this, path),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A false return is taken to mean there is no connection.
        if (!cacheService.startDownload(item.uri, false, true, autoplay)) {
            showToast(getString(R.string.no_connection));
        }
    }

    /** The row's control: download, cancel while queued or downloading, delete when cached. */
    void onCacheControl(AudioItem item) {
        if (cacheService == null) {
            return;
        }
        CacheStatus status = cacheService.getCacheItem(item.uri).status;
        boolean started;
        // A file flagged as downloaded is deleted whatever its status.
        if (cacheService.isFileCached(item.uri)) {
            started = cacheService.deleteCacheFile(item.uri);
        } else if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            cacheService.cancelDownload(item.uri);
            started = true;
        } else {
            started = cacheService.requestDownload(item.uri);
        }
        if (!started) {
            showToast(getString(R.string.no_connection));
        }
        // The rows are redrawn at once rather than waiting for the cache's broadcast.
        adapter.notifyDataSetChanged();
    }

    /** The row's info action: dialog 3 while the track's tags are read, then dialog 2. */
    void showTrackInfo(AudioItem item) {
        // The loading dialog is shown before any of the three paths below; each path ends in a
        // listener or runnable that reports back.
        showDialog(DIALOG_LOADING_TRACK_INFO);
        if (!item.hasFile()) {
            // A stream has no file to read tags from, so the runnable runs at once on this thread.
            new ShowTrackDetailsRunnable(this, item).run();
        } else if (cacheService != null && cacheService.isFileCached(item.uri)) {
            readTrackInfo(item, cacheService.getFilePath(item.uri));
        } else {
            // An uncached track is fetched into the app's internal cache directory, not the audio
            // cache, so it does not enter the cache map.
            Downloader.download(this, item.uri, new File(getCacheDir(), AudioCacheService.extractFileName(item.uri)).getPath(),
                    new ItemDownloadListener(this, item));
        }
    }

    private void readTrackInfo(AudioItem item, String path) {
        TrackInfo.read(path, new TrackInfoLoadedListener(this, item), new TrackInfoFailedRunnable(this));
    }

    /** A track's file fetched for its info: its tags are read, or the info fails. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        if (result.success) {
            readTrackInfo(item, result.path);
        } else {
            new TrackInfoFailedRunnable(this).run();
        }
    }

    void clearTrackInfo() {
        // Empty strings, not null, so formatting before any result prints blanks.
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoDescription = "";
        trackInfoText = "";
        trackInfoReady = false;
    }

    /** Builds dialog 2's text from the info fields. */
    void formatTrackInfo() {
        trackInfoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoYear, infoDescription);
    }

    /** Shows the track info where the screen shows it: in dialog 2 while it is up. */
    void updateViews() {
        if (trackInfoDialog != null && trackInfoDialog.isShowing()) {
            // Until the info is ready, the dialog shows no text.
            trackInfoDialog.setMessage(trackInfoReady ? trackInfoText : "");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOADING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        } else if (id == DIALOG_TRACK_INFO) {
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
            // Dropped when dismissed, so the next showDialog(2) builds it with that track's text.
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(DIALOG_TRACK_INFO);
                }
            });
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Empty until a playlist is shown, so the list starts with no rows.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Before the service connects, every row shows the empty item's status.
            CacheItem cached = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // The status ordinal indexes cache_states, so that array needs one string per
            // CacheStatus value, in declaration order.
            holder.cacheState.setText(getResources().getStringArray(R.array.cache_states)[cached.status.ordinal()]);
            // Downloaded wins over any status. Otherwise queued and downloading show Cancel and
            // every other status shows Download, matching the branches of onCacheControl.
            holder.cacheControl.setText(cached.downloaded ? R.string.delete
                    : cached.status == CacheStatus.QUEUED || cached.status == CacheStatus.DOWNLOADING ? R.string.cancel
                    : R.string.download);
            // Listeners are set again on every bind because holders are reused for other tracks;
            // each one captures this position's item.
            holder.cacheControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCacheControl(item);
                }
            });
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheState;
        final Button cacheControl;
        final Button info;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            cacheState = view.findViewById(R.id.track_cache_state);
            cacheControl = view.findViewById(R.id.track_cache_control);
            info = view.findViewById(R.id.track_info);
        }
    }
}
