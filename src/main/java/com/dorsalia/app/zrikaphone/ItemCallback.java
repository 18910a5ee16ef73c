/*
 * Splits a lookup's outcome into an error path with a code and a result path, so every request
 * ends in onTrackResult.
 */
package com.dorsalia.app.zrikaphone;

/**
 * Answers a ShoutcastInfoTask on the main thread.
 */
interface ItemCallback {
    /**
     * The status page of uri could not be read (-1), the server could not be reached (-2) or
     * the page could not be parsed (-3). onTrackResult follows with TrackResult.empty().
     */
    void onError(String uri, int code);

    void onTrackResult(TrackResult trackResult);
}
