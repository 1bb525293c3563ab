package com.telbevik.lovelyzsongs;

/**
 * Receives the result of LocalInfoTask or AssetInfoTask on the main thread.
 */
public interface TrackInfoListener {
    /**
     * @param info the track's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
