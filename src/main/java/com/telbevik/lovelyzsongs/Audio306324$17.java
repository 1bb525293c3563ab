package com.telbevik.lovelyzsongs;

final class Audio306324$17 implements TrackInfoListener {
    final Audio306324 audio;
    final AudioItem item;

    Audio306324$17(Audio306324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.hideRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfo();
        // The flag and the reset are applied before setupList and showDialog(2) run.
        this.audio.showingTrackInfo = true;
        this.audio.setupList();
        this.audio.showDialog(2);
    }
}
