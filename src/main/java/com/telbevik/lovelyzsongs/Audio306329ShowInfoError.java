/*
 * Runnable that reports a failed track-info lookup on Audio306329; the screen it holds is where
 * the waiting dialog is removed and is also the context of the toast.
 */
package com.telbevik.lovelyzsongs;

import android.widget.Toast;

final class Audio306329ShowInfoError implements Runnable {
    final Audio306329 audio;

    Audio306329ShowInfoError(Audio306329 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio306329.DIALOG_GETTING_TRACK_INFO);
        // Closes DIALOG_GETTING_TRACK_INFO and shows a long toast (Toast.LENGTH_LONG).
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
