package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. The managers store it by name in
 * their preferences and send it by name in their broadcasts.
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
