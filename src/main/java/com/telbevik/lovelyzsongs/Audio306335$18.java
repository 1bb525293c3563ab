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
        Audio306335.access$5100(this$0);
        Audio306335.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio306335.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio306335$18(Audio306335 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
