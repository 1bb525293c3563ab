package com.telbevik.lovelyzsongs;

final class Audio306335$17
    implements TrackInfoListener
{

    final Audio306335 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the item's title and description.
        this$0.removeDialog(3);
        this$0.hideRefreshProgress();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year left blank.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.refreshAdapter();
        this$0.showDialog(2);
    }

    Audio306335$17(Audio306335 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
