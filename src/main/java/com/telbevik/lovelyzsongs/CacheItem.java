package com.telbevik.lovelyzsongs;

/**
 * One entry of the audio cache: where the track's file is (or will be) stored, whether it has been
 * downloaded, the saved playback position and the entry's status.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public String tempPath = "";
    /**
     * Saved playback position in ms.
     */
    public int progress;

    /**
     * A new entry with no file, not downloaded and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.path = path;
        item.tempPath = tempPath;
        item.progress = progress;
        return item;
    }
}
