/*
 * Runnable for a failed track-info lookup on Audio306324; the screen it holds owns the dialog it
 * closes and is also the toast's context.
 */
package com.telbevik.lovelyzsongs;

import android.widget.Toast;

final class Audio306324ShowInfoError implements Runnable {
    final Audio306324 audio;

    Audio306324ShowInfoError(Audio306324 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio306324.DIALOG_GETTING_ITEM_INFO);
        // Closes the DIALOG_GETTING_ITEM_INFO dialog and shows a long toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
