package com.lorvivex.murottalalquran30juz;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. It keeps the playlist it plays from. */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
