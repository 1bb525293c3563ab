/*
 * Runnable that prepares Audio306335's track info dialog from an AudioItem alone, hiding the
 * refresh progress and refreshing the adapter on the way.
 */
package com.telbevik.lovelyzsongs;

final class Audio306335ShowItemInfo
    implements Runnable
{

    final Audio306335 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Every other track field is
        // blank.
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        // The adapter is refreshed before the fields change, unlike in Audio306335TagInfoListener,
        // which refreshes it after setting them.
        audio.refreshAdapter();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio306335ShowItemInfo(Audio306335 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
