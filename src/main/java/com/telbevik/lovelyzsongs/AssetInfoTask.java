/*
 * Reads artist, album and year from a bundled asset. doInBackground points a
 * MediaMetadataRetriever at the first descriptor and lets readTags build the TrackInfo, and
 * onPostExecute passes the result to the listener, which is null when reading failed.
 */
package com.telbevik.lovelyzsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset. Executed with the descriptor the screen opened
 * with getAssets().openFd; the task closes it when done.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptor) {
        AssetFileDescriptor afd = descriptor[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the offset and length select
            // only the asset's own bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on success and on failure; a failed close is only logged, so it never
            // replaces the result.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
