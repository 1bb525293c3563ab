/*
 * Receives the tag lookup for one AudioItem and shows it in Audio306329's track info dialog. Title
 * and description always come from the item, artist, album and year come from the tags, and the
 * Shoutcast field is emptied.
 */
package com.telbevik.lovelyzsongs;

final class Audio306329TagInfoListener implements TrackInfoListener {
    final Audio306329 audio;
    final AudioItem item;

    Audio306329TagInfoListener(Audio306329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(Audio306329.DIALOG_GETTING_TRACK_INFO);
        this.audio.hideRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        // Without tags the dialog still opens; the three tag fields are blanked so no values from
        // a previously shown track remain.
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
        // The flag and the reset are applied before setupAdapter and showDialog(DIALOG_TRACK_INFO) run.
        this.audio.showingTrackInfo = true;
        this.audio.setupAdapter();
        this.audio.showDialog(Audio306329.DIALOG_TRACK_INFO);
    }
}
