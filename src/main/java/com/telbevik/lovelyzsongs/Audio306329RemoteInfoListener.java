/*
 * Receives the outcome of a RemoteInfoTask made for one AudioItem of an Audio306329 screen: a
 * loaded track is passed with that item to showTrackInfo, and some failures record their uri in
 * the screen's lastBadUri.
 */
package com.telbevik.lovelyzsongs;

final class Audio306329RemoteInfoListener implements RemoteInfoTask.ResultListener {
    final Audio306329 audio;
    final AudioItem item;

    Audio306329RemoteInfoListener(Audio306329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedTrack meta) {
        this.audio.showTrackInfo(this.item, meta);
    }

    @Override
    public final void onError(String badUri, int errorType) {
        // Only ERROR_NO_STREAM_DATA and ERROR_NOT_STATUS_PAGE keep the failing uri. All other errors are dropped.
        switch (errorType) {
            case RemoteInfoTask.ERROR_NO_STREAM_DATA:
            case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
                // Overwrites any uri kept by an earlier failure, so only the latest is held.
                this.audio.lastBadUri = badUri;
                return;
            default:
                return;
        }
    }
}
