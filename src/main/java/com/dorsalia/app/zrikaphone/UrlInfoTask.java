/*
 * Reads tags with MediaMetadataRetriever on the AsyncTask background thread and answers on the
 * main thread. Tags go to the callback and a failed read goes to onFailure, never both.
 */
package com.dorsalia.app.zrikaphone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags. Executed with the track's URL.
 */
class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;
    private final Runnable onFailure;

    /**
     * onFailure runs instead of the callback when the track can't be fetched or read.
     */
    UrlInfoTask(TrackInfoCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers variant is the one that takes an http(s) URL
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths so the retriever's resources are freed. Newer platforms
                // declare IOException on release, which is why it is caught.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo == null) {
            onFailure.run();
        } else {
            callback.onTrackInfo(trackInfo);
        }
    }
}
