/*
 * Status values for loading, expanding and saving a playlist, grouped by step, with UNKNOWN when
 * nothing is known.
 */
package com.valvofen.emhsn;

/** What a playlist manager is doing or last did. The names are stored and broadcast. */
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
