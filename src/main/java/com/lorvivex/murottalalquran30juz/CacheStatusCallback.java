/*
 * Receives each item's new status, keyed by the item's URI.
 */
package com.lorvivex.murottalalquran30juz;

import com.lorvivex.murottalalquran30juz.CacheItem.CacheStatus;

/** Told of every status change of an item in an AudioCacheMap. */
interface CacheStatusCallback {
    void onStatusChanged(String uri, CacheStatus status);
}
