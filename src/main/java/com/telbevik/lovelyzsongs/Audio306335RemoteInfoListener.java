/*
 * Forwards RemoteInfoTask's answer for one AudioItem to Audio306335. A result goes to
 * showTrackInfo together with that item, while an error matters only when it is one of the two
 * kinds that record the failing URI.
 */
package com.telbevik.lovelyzsongs;

final class Audio306335RemoteInfoListener
    implements RemoteInfoTask.ResultListener
{

    final Audio306335 audio;
    final AudioItem item;

    @Override
    public final void onError(String badUri, int errorType)
    {
        switch(errorType)
        {
        default:
            break;

        // Only these two error types keep the failing URI in lastBadUri. Other types are ignored.
        case RemoteInfoTask.ERROR_NOT_STATUS_PAGE: 
        case RemoteInfoTask.ERROR_NO_STREAM_DATA: 
            audio.lastBadUri = badUri;
            break;
        }
    }

    @Override
    public final void onResult(LoadedTrack track)
    {
        audio.showTrackInfo(item, track);
    }

    Audio306335RemoteInfoListener(Audio306335 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
