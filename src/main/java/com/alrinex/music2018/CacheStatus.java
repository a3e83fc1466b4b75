/*
 * Saved and parcelled by name, so a renamed constant makes older saved files load as ERROR.
 */
package com.alrinex.music2018;

/**
 * State of one cache entry. AudioCacheService broadcasts it by name().
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
