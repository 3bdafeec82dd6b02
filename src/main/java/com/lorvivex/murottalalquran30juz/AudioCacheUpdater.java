/*
 * Runs on the worker thread for each intent. It takes the cache file name, the item's key and the
 * downloaded file's path, finds that cache's map, records the key as downloaded at that path and
 * writes the map back to the app-private file. When AudioCacheService holds no map under that
 * name, it reads the file or starts an empty map if there is none, so the update is stored either
 * way. It enters the foreground first through AudioCacheSaver.startForeground.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivex.murottalalquran30juz.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not current: marks the item
 * downloaded in that cache's map (the registered one, else the one in its file) and writes the
 * file. Broadcasts SAVED or ERROR with KEY, PATH and the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.KEY");
        String path = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setFilePath(key, path);
            map.setItemFlag(key, true);
            // Only the map's statusCallback hears of this change, and maps built here by read or
            // by the constructor have none.
            map.setItemStatus(key, CacheStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lorvivex.murottalalquran30juz.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every incoming extra is copied, so receivers get the file name, KEY and PATH back with
        // the result.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
