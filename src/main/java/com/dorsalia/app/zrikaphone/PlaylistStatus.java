/*
 * States of the playlist manager's last request. Loading and expanding each have running, result,
 * error and cancelled states, while saving has no cancelled one.
 */
package com.dorsalia.app.zrikaphone;

/**
 * Where the playlist manager is with its last request, stored under the name of the constant.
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
