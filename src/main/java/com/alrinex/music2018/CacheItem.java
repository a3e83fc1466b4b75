/*
 * A mutable record whose defaults are an empty path, NONE, zero progress and not done; empty()
 * returns a new one on every call.
 */
package com.alrinex.music2018;

/**
 * One entry of the cache: where the url's file is, its status and progress, and whether it is
 * done (flagged as downloaded).
 */
public class CacheItem {
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean done;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
