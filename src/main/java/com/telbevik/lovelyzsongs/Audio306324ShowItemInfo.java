/*
 * Runnable that moves an Audio306324 screen from waiting to the item-info dialog. It drops the
 * getting-info dialog and the spinner, then rebuilds the list. It fills the track info from the
 * item's title and description, blanks the other fields, and shows the dialog.
 */
package com.telbevik.lovelyzsongs;

final class Audio306324ShowItemInfo implements Runnable {
    final Audio306324 audio;
    final AudioItem item;

    Audio306324ShowItemInfo(Audio306324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio306324.DIALOG_GETTING_ITEM_INFO);
        this.audio.hideRefreshSpinner();
        this.audio.setupList();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio306324.DIALOG_ITEM_INFO);
    }
}
