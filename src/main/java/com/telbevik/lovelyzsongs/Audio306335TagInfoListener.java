/*
 * Handles the end of tag reading for one AudioItem on an Audio306335 screen: removes dialog 3 and
 * the refresh progress, copies the item's title and description and the tag's artist, album and
 * year into the screen's fields, then refreshes the adapter and shows dialog 2.
 */
package com.telbevik.lovelyzsongs;

final class Audio306335TagInfoListener
    implements TrackInfoListener
{

    final Audio306335 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every call, whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfo();
        // Set before refreshAdapter, so the refresh already sees the track info as showing.
        audio.showingTrackInfo = true;
        audio.refreshAdapter();
        audio.showDialog(2);
    }

    Audio306335TagInfoListener(Audio306335 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
