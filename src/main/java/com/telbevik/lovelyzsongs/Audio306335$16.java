package com.telbevik.lovelyzsongs;

final class Audio306335$16
    implements RemoteInfoTask.ResultListener
{

    final Audio306335 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String lasterror, int lastStatusCode)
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
    public final void onResult(LoadedTrack track)
    {
        this$0.showTrackInfo(val$item, track);
    }

    Audio306335$16(Audio306335 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
