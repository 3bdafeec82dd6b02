/*
 * Runs each save on the IntentService worker thread: it looks up the map that AudioCacheService
 * holds under FILENAME and writes it to the app-private file of that name, where AudioCacheLoader
 * reads it back. A null map gives CANCELLED and no write. A write failure gives ERROR, and because
 * write renames a finished temporary file, any earlier file is left as it was. The static
 * startForeground helper is shared with AudioCacheUpdater.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to the app's private file of
 * that name, and broadcasts SAVED, ERROR, or CANCELLED when the map was withdrawn before it was
 * written, with the file name. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it must enter the foreground. */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before the intent is queued for the worker thread.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Set before writing; an IOException from the write then replaces SAVED with ERROR.
        String result = map == null ? "CANCELLED" : "SAVED";
        try {
            if (map != null) {
                map.write(getFileStreamPath(fileName));
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lorvivex.murottalalquran30juz.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
