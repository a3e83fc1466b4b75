/*
 * Every call takes the url as its key. AudioCacheMap implements the setters, getters and path
 * helpers, and its setters create missing entries while its getters return defaults for unknown
 * urls.
 */
package com.alrinex.music2018;

/**
 * The cache calls that AudioCacheService offers and forwards to its map.
 */
public interface CacheStore {
    void setListener(CacheListener listener);
    void setProgress(String url, int progress);
    void setProgressAndStatus(String url, int progress, CacheStatus status);
    void setStatus(String url, CacheStatus status);
    void setFilePath(String url, String filepath);
    void setFlag(String url, boolean done);
    boolean isCached(String url);
    CacheStatus getStatus(String url);
    boolean contains(String url);
    String getFilePath(String url);
    String getFileExtension(String url);
    String getTempPath(String url);
    String getDirectory();
    CacheItem getItem(String url);
}
