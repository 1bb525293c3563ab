package com.telbevik.lovelyzsongs;

/**
 * How the audio screens play their tracks. The ordinal is what the screens send as the
 * PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
