/*
 * Declares the operations an audio cache offers, each keyed by the uri a track is fetched from:
 * starting and deleting downloads, reading an entry's CacheItem and path, and pushing state and
 * progress changes. StatusListener receives a state change for a key.
 */
package com.dorsalia.app.zrikaphone;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads, deletes and the state of each uri.
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State s);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfNew(String fromUri);

    boolean deleteCache(String fromUri);

    void setCacheFlag(String fromUri, boolean flag);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isSaved(String fromUri);

    String getPath(String fromUri);

    void updateStatus(String fromUri, CacheItem.State status);

    void setProgress(String fromUri, int progress);
}
