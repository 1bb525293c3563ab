/*
 * Runnable for a failed track-info lookup on Audio306335 that removes dialog 3, then shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.telbevik.lovelyzsongs;

import android.widget.Toast;

final class Audio306335ShowInfoError
    implements Runnable
{

    final Audio306335 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio306335ShowInfoError(Audio306335 audio)
    {
        this.audio = audio;
    }
}
