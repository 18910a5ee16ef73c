/*
 * Holds a single constant, STREAM, the only mode that can be given.
 */
package com.dorsalia.app.zrikaphone;

/**
 * How the player gets remote tracks.
 */
public enum PlaybackMode {
    STREAM
}
