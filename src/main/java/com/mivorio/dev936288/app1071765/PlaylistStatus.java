/*
 * The statuses of loading, expanding and saving a playlist with their error and cancelled
 * outcomes, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev936288.app1071765;

/**
 * Where a playlist manager stands with its playlist. Stored and broadcast by name.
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
