/*
 * Reads the tags of a bundled track in the background. The asset's descriptor range is given to a
 * MediaMetadataRetriever, and the tags are wrapped in a TrackInfo, or null when reading fails. The
 * retriever and the descriptor are always freed, and onPostExecute passes the result to the
 * callback.
 */
package com.dorsalia.app.zrikaphone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags. Executed with the asset's open descriptor, which it closes.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others are neither read nor closed.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes, which can sit inside a
            // larger packaged file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The callback then shows the track without tags
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed, so the descriptor is
                // no longer in use when it closes.
                retriever.release();
                afd.close();
            } catch (IOException | RuntimeException e) {
                // Nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // trackInfo is null when the tags could not be read, so the callback must accept null.
        callback.onTrackInfo(trackInfo);
    }
}
