package com.telbevik.lovelyzsongs;

final class Audio306335$16
    implements TrackLoader.LoadCallback
{

    final Audio306335 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoadError(String lasterror, int lastStatusCode)
    {
        switch(lastStatusCode)
        {
        default:
            break;

        // Only status codes -1 and -3 keep the error text in lastBadHtml. Other codes are ignored.
        case -1: 
        case -3: 
            this$0.lastBadHtml = lasterror;
            break;
        }
    }

    @Override
    public final void onLoaded(LoadedTrack track)
    {
        Audio306335.access$3100(this$0, val$item, track);
    }

    Audio306335$16(Audio306335 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
