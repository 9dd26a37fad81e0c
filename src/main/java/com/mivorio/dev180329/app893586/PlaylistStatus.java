/*
 * Constants are declared operation by operation, with UNKNOWN first, so each operation's running
 * stage is followed by its outcomes. Because the stage is kept by name, renaming a constant
 * changes the stored text.
 */
package com.mivorio.dev180329.app893586;

/**
 * Progress of a page's playlist manager, kept by name in the manager's preferences: LOAD goes
 * LOADING to FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; EXPAND goes EXPANDING to
 * EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING; SAVE goes SAVING to SAVED or ERROR_SAVING.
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
