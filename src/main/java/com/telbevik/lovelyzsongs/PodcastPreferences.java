package com.telbevik.lovelyzsongs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings the audio screens share, kept in the same preferences file as their repeat and
 * shuffle modes.
 */
public class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under PLAYER_TYPE, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.telbevik.lovelyzsongs.AudioActivity", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
