package com.telbevik.lovelyzsongs;

final class Audio306335$18
    implements Runnable
{

    final Audio306335 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Every other track field is
        // blank.
        this$0.removeDialog(3);
        this$0.hideRefreshProgress();
        this$0.refreshAdapter();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio306335$18(Audio306335 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
