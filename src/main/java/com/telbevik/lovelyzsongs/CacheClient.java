package com.telbevik.lovelyzsongs;

/**
 * Access to the audio cache: a map from a track's uri to its CacheItem.
 */
public interface CacheClient {
    /**
     * A copy of the entry, or an empty item when the uri has none.
     */
    CacheItem getItem(String uri);

    /**
     * The folder downloaded files are stored in.
     */
    String getCacheFolder();

    void setListener(StatusListener listener);

    void setProgress(String uri, int playbackPos);

    void setItemStatus(String uri, int progress, CacheItem.CacheState status);

    /**
     * Creates the entry when the uri has none.
     */
    void setStatus(String uri, CacheItem.CacheState status);

    /**
     * Creates the entry when the uri has none.
     */
    void setPath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    /**
     * True when the uri has an entry that is downloaded.
     */
    boolean isCached(String uri);

    /**
     * NONE when the uri has no entry.
     */
    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    /**
     * A path under getCacheFolder() for the uri's file.
     */
    String generatePath(String uri);
}
