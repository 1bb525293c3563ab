/*
 * Takes the tags read for one AudioItem and turns them into Audio306324's track info dialog. The
 * item supplies the title and description, the tags supply artist, album and year, and the
 * Shoutcast field is always cleared.
 */
package com.telbevik.lovelyzsongs;

final class Audio306324TagInfoListener implements TrackInfoListener {
    final Audio306324 audio;
    final AudioItem item;

    Audio306324TagInfoListener(Audio306324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(Audio306324.DIALOG_GETTING_ITEM_INFO);
        this.audio.hideRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with the three tag fields set to empty strings
        // rather than keeping values from an earlier track.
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
        // The flag and the reset are applied before setupList and showDialog(DIALOG_ITEM_INFO) run.
        this.audio.showingTrackInfo = true;
        this.audio.setupList();
        this.audio.showDialog(Audio306324.DIALOG_ITEM_INFO);
    }
}
