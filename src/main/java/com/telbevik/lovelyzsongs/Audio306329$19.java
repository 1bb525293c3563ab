package com.telbevik.lovelyzsongs;

import android.widget.Toast;

final class Audio306329$19 implements Runnable {
    final Audio306329 audio;

    Audio306329$19(Audio306329 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast (duration 1).
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
