/*
 * Lists the states the playlist service reports: loading and freshness, expanding, saving, and the
 * error and cancel outcome of each.
 */
package com.lorvivex.murottalalquran30juz;

/**
 * What the playlist service is doing or last did. Stored by name in SharedPreferences, so the
 * constants keep their names.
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
