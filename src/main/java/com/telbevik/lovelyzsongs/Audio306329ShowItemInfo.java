/*
 * Runnable that moves an Audio306329 screen from waiting for track info to the track-info dialog.
 * It drops the waiting dialog and the spinner, then rebuilds the adapter. It fills the track info
 * from the item's title and description, blanks the other fields, and shows the dialog.
 */
package com.telbevik.lovelyzsongs;

final class Audio306329ShowItemInfo implements Runnable {
    final Audio306329 audio;
    final AudioItem item;

    Audio306329ShowItemInfo(Audio306329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio306329.DIALOG_GETTING_TRACK_INFO);
        this.audio.hideRefreshSpinner();
        this.audio.setupAdapter();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio306329.DIALOG_TRACK_INFO);
    }
}
