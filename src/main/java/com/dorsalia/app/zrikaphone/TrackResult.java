/*
 * Carries values from ShoutcastInfoTask.parse to its callback. The title is fixed at construction,
 * and the six counts are assigned afterwards.
 */
package com.dorsalia.app.zrikaphone;

/**
 * A live stream's status as its SHOUTcast v1 server reports it on /7.html.
 */
public class TrackResult {
    /**
     * Shared by every failed fetch. Its counts are left at 0.
     */
    private static final TrackResult EMPTY = new TrackResult("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    TrackResult(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The one "no stream info" instance: callers compare against it by reference.
     */
    static TrackResult empty() {
        return EMPTY;
    }
}
