/*
 * Runs one intent at a time on the IntentService worker thread: it takes the cache file name from
 * FILENAME, reads the app-private file of that name with the service's default capacity, and hands
 * the map to AudioCacheService before it broadcasts. The broadcast action ends in the result, so a
 * listener subscribes to each outcome separately. A missing file is reported without any read, and
 * a failed read registers no map.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file (the app's private file of that name) into a map, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each
 * with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        // Stays LOADED unless the file is missing or reading it throws.
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity()));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);
        // The flag is passed through as received, false when absent, so the receiver decides what
        // to do with the loaded map.
        broadcast.putExtra("com.lorvivex.murottalalquran30juz.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
