/*
 * Keeps cache items in a LinkedHashMap whose insertion order is the eviction order. put removes
 * and re-inserts a key so it becomes newest, then drops entries from the front until the size is
 * within capacity, deleting each dropped item's file and reporting it through deleteCallback.
 * Every setter creates a missing item through item(), so any setter can add one entry and evict
 * another. The map is saved as JSON by write and rebuilt by read, and status changes reach
 * statusCallback outside the lock.
 */
package com.lorvivex.murottalalquran30juz;

import android.os.Environment;

import com.lorvivex.murottalalquran30juz.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's map of URI to CacheItem. Past its capacity it drops its oldest entry and
 * deletes that entry's file. Its methods are synchronized: the cache services use a map from
 * their worker threads while the screen's service uses it on the main thread.
 */
public class AudioCacheMap {
    /**
     * Called only for an evicted item whose file existed; deleted is File.delete's result, so
     * false means the file is still on disk.
     */
    interface CacheDeleteCallback {
        void onFileDeleted(String source, String path, boolean deleted);
    }

    /**
     * With capacity 0, put evicts every entry at once, so this map never holds an item and a
     * setter called on it creates one and drops it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks are read once into a local before use, so another thread may replace or clear
     * them without taking the lock.
     */
    volatile CacheDeleteCallback deleteCallback;
    volatile CacheStatusCallback statusCallback;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private String cachePath = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();

    AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Copies the other map's items over this map's. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Entries go through copy() and arrive in the other map's order, so merged items become
        // this map's newest and can push its older entries out past capacity.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    synchronized void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * Progress and status are set under two separate lock holds, so another thread can see the new
     * progress with the old status.
     */
    void setItemProgressStatus(String uri, int progress, CacheStatus status) {
        setItemProgress(uri, progress);
        setItemStatus(uri, status);
    }

    void setItemStatus(String uri, CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener runs after the lock is released, so its code never runs while other threads
        // are held off the map.
        CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    synchronized void setItemFlag(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    synchronized CacheStatus getItemStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : null;
    }

    /** A copy of the item, or an empty item for a URI the map does not hold. */
    synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isFileCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    String createFilePath(String uri) {
        return new File(getCachePath(), AudioCacheService.extractFileName(uri)).getPath();
    }

    String getFileName(String uri) {
        return AudioCacheService.extractFileName(getFilePath(uri));
    }

    synchronized String getCachePath() {
        return cachePath;
    }

    /** The map as a JSON file: each item's URI, downloaded flag and path. */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("downloaded", item.downloaded)
                        .put("path", item.filePath));
            }
            String text = new JSONObject().put("cachePath", cachePath).put("items", array).toString();
            // The text goes to a .part file that is then renamed over the target, so a failed
            // write leaves the previous file in place rather than a truncated one.
            File partial = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(partial)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!partial.renameTo(file)) {
                partial.delete();
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map that write wrote; a downloaded item is DOWNLOADED, any other READY. */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = in.readAllBytes();
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // The new map has no delete callback, so if the file lists more items than capacity,
            // the oldest are evicted as they load and their files are deleted without any report.
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            map.cachePath = json.getString("cachePath");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.item(entry.getString("uri"));
                item.downloaded = entry.getBoolean("downloaded");
                item.filePath = entry.getString("path");
                // Progress is not saved, so an item that was downloading when the map was written
                // comes back as READY and not downloaded.
                item.status = item.downloaded ? CacheStatus.DOWNLOADED : CacheStatus.READY;
            }
            return map;
        } catch (JSONException e) {
            throw new IOException("Invalid audio cache file " + file, e);
        }
    }

    /**
     * Get-or-create: a missing URI gets a new CacheItem inserted as newest, which can evict the
     * oldest entry; an existing item keeps its place.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        // Removing first moves a key that is already present to the end; LinkedHashMap.put alone
        // would leave it where it was.
        items.remove(uri);
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example: with capacity 2 holding a and b, putting c removes a and deletes its file,
        // leaving b and c. With capacity 0 the new entry itself is removed.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            evicted(entry.getKey(), entry.getValue().filePath);
        }
    }

    private void evicted(String uri, String path) {
        File file = new File(path);
        // An item that was never downloaded has an empty path and is skipped.
        if (path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            CacheDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onFileDeleted(uri, path, deleted);
            }
        }
    }
}
