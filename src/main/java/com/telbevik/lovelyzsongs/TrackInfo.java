package com.telbevik.lovelyzsongs;

/**
 * Tags of an asset or local track, as read by LocalInfoTask and AssetInfoTask.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
