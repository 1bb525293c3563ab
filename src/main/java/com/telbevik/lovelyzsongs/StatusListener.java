package com.telbevik.lovelyzsongs;

/**
 * Told about every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
