/*
 * AudioCacheMap.setStatus invokes this callback after storing the new status.
 */
package com.alrinex.music2018;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String url, CacheStatus status);
}
