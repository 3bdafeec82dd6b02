package com.lorvivex.murottalalquran30juz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/** The player's screen: the playlist's tracks. */
public class Audioplayer_1578956896_760c47ebd5_8a47823194 extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String PLAYLIST_PREFIX =
            Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.getActionPrefix();

    DetachingRecyclerView trackList;
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.getLoadedPlaylist());
            } else if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((PLAYLIST_PREFIX + "broadcast.ERROR").equals(action)) {
                Toast.makeText(Audioplayer_1578956896_760c47ebd5_8a47823194.this,
                        getString(R.string.unable_to_load_playlist, intent.getStringExtra(
                                Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_STATUS)),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = (DetachingRecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PLAYLIST_PREFIX + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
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
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1578956896_760c47ebd5_8a47823194_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist != null) {
            adapter.tracks = playlist.tracks;
            adapter.notifyDataSetChanged();
            ImageView image = (ImageView) findViewById(R.id.playlist_image);
            image.setVisibility(TextUtils.isEmpty(playlist.imageUrl) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(playlist.imageUrl)) {
                Glide.with(this).load(playlist.imageUrl).into(image);
            }
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            description = (TextView) view.findViewById(R.id.track_description);
        }
    }
}
