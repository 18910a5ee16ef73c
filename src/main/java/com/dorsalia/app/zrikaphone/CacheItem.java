/*
 * A plain mutable record of one cached uri, whose fields are read and written directly by code in
 * the same package.
 */
package com.dorsalia.app.zrikaphone;

/**
 * One entry of the audio cache: the download state of a uri, the name of its file in the cache
 * directory, whether that file holds the whole download, and the resume position.
 */
public class CacheItem {
    enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    boolean downloaded;
    String fileName = "";
    State state = State.NONE;
    int progress;

    /**
     * A fresh entry: state NONE, an empty file name, progress 0 and not downloaded.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
