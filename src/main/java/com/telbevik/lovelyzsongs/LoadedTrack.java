package com.telbevik.lovelyzsongs;

/**
 * Status of a live stream's server, read by RemoteInfoTask: the stream title and the numbers of
 * the info dialog's server status block.
 */
public class LoadedTrack {

    private static final LoadedTrack EMPTY = new LoadedTrack("");

    /** Non-zero when the server reports the stream as up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String streamTitle;

    LoadedTrack(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The shared "no status" record; callers compare it by identity.
     */
    public static LoadedTrack empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing, or "" when there is none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
