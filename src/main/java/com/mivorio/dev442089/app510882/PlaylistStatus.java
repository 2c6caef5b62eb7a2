package com.mivorio.dev442089.app510882;

/**
 * What a playlist manager last did with its playlist: load it (FRESH, STALE, NOT_FOUND), expand it
 * from the track arrays, or save it. The managers keep it in shared preferences and send it with
 * their broadcasts.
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
