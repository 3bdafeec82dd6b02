/*
 * Holds one URI's cache state as plain fields that the cache reads and writes directly. Copies
 * hand out a separate snapshot, so later changes to the cache's own item do not reach a caller.
 */
package com.lorvivex.murottalalquran30juz;

/** What the cache knows of one URI: its status, progress, whether its file is downloaded, and where. */
public class CacheItem {
    /** The order is the order of the cache_states array that names them on screen. */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean downloaded;
    String filePath = "";

    /**
     * Every field keeps its default: status READY, progress 0, not downloaded, and an empty path.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Each field is copied by assignment, so setting a field on the copy leaves the original
     * unchanged.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.status = status;
        copy.progress = progress;
        copy.downloaded = downloaded;
        copy.filePath = filePath;
        return copy;
    }
}
