/*
 * Receives the outcome of a RemoteInfoTask for one AudioItem on behalf of an Audio306324 screen. A
 * loaded track goes to showTrackInfo together with the item, and two error types record the
 * failing URI in lastBadUri.
 */
package com.telbevik.lovelyzsongs;

final class Audio306324RemoteInfoListener implements RemoteInfoTask.ResultListener {
    final Audio306324 audio;
    final AudioItem item;

    Audio306324RemoteInfoListener(Audio306324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedTrack meta) {
        this.audio.showTrackInfo(this.item, meta);
    }

    @Override
    public final void onError(String badUri, int errorType) {
        // Only these two error types keep the failing URI. All other errors are dropped.
        switch (errorType) {
            case RemoteInfoTask.ERROR_NO_STREAM_DATA:
            case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
                this.audio.lastBadUri = badUri;
                return;
            default:
                return;
        }
    }
}
