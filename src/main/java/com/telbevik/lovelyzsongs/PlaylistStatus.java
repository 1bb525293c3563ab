package com.telbevik.lovelyzsongs;

/**
 * Outcome of a PlaylistManager request. Persisted by name (prefs key STATUS and the STATUS
 * extra), so the constant names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
