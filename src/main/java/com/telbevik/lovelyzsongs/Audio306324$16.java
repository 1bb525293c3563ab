package com.telbevik.lovelyzsongs;

/**
 * Passes remote metadata lookup results back to Audio306324.
 */
final class Audio306324$16 implements RemoteInfoTask.ResultListener {
    final Audio306324 audio;
    final AudioItem item;

    Audio306324$16(Audio306324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedTrack meta) {
        this.audio.showTrackInfo(this.item, meta);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the returned HTML. All other errors are dropped.
        switch (errorType) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
