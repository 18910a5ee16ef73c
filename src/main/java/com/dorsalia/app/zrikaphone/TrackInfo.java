/*
 * Holds a track's artist, album and year, copied once from a retriever whose data source is
 * already set; UrlInfoTask builds it before releasing the retriever.
 */
package com.dorsalia.app.zrikaphone;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a missing tag is null.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
