package com.telbevik.lovelyzsongs;

import android.widget.Toast;

final class Audio306335$19
    implements Runnable
{

    final Audio306335 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio306335$19(Audio306335 audio)
    {
        this$0 = audio;
    }
}
