/*
 * Receives change notices for cache items, keyed by the URI the item was fetched from, one method
 * per kind of change.
 */
package com.lorvivex.murottalalquran30juz;

import com.lorvivex.murottalalquran30juz.CacheItem.CacheStatus;

/** Takes the changes of a cache's items. */
interface CacheListener {
    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheStatus status);

    void setItemStatus(String fromUri, CacheStatus status);

    void setItemFlag(String fromUri, boolean flagged);
}
