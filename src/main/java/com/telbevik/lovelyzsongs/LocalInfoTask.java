package com.telbevik.lovelyzsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a file path or URL. Executed with the track's uri.
 */
public class LocalInfoTask extends InfoLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) only takes local paths; a network URL needs the headers form.
            if (uri[0].startsWith("http://") || uri[0].startsWith("https://")) {
                retriever.setDataSource(uri[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
