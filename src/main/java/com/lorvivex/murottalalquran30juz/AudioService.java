/*
 * Plays one track at a time through a single MediaPlayer created on first use. Each PLAY intent
 * resets the player, sets the intent's data string as the source and prepares it asynchronously,
 * and onPrepared starts playback, so a new request replaces whatever was playing or preparing. The
 * player is released when the service is destroyed. The service is started, never bound, and
 * START_NOT_STICKY keeps it from being restarted with a null intent after it is killed.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The playback service. It keeps the playlist it plays from, and plays the track it is asked
 * for: an intent's data is the cached file's path or the track's URI.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String ACTION_PLAY = "com.lorvivex.murottalalquran30juz.AudioService.action.PLAY";

    private static volatile Playlist playlist;
    MediaPlayer player;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String track) {
        return new Intent(ACTION_PLAY, Uri.parse(track), context, AudioService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getDataString());
        }
        return START_NOT_STICKY;
    }

    private void play(String track) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
        }
        player.reset();
        try {
            player.setDataSource(track);
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened is only logged; the player stays reset and nothing
            // plays.
            Log.e("AudioService", "Unable to play " + track, e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
