package com.dorsalia.app.zrikaphone;

/**
 * Answers a metadata task on the main thread.
 */
interface TrackInfoCallback {
    /**
     * trackInfo is null when the tags could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
