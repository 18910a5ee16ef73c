/*
 * A track of a playlist: its text fields, its uri and its track type. Equality and hashCode use
 * the uri alone. Static helpers sort a uri into remote, asset or other. The item travels between
 * components as a Parcel, and the track type is written by its enum name.
 */
package com.dorsalia.app.zrikaphone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Two items are equal when their uris are.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE, LIVE_STREAM, PLAYLIST;

        /**
         * Only LIVE_STREAM counts; a PLAYLIST entry is not a live stream.
         */
        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read back in the same order that writeToParcel writes them; any change to
            // one must be made to the other.
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.details = in.readString();
            item.uri = in.readString();
            // valueOf throws IllegalArgumentException for a name the enum does not have.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String title;
    String description;
    String album;
    String artist;
    String details;
    String uri;
    /**
     * An item built without a type, such as one read field by field, counts as a plain file.
     */
    TrackType trackType = TrackType.FILE;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Trimmed, and "" for null, so uris can be compared.
     */
    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    boolean isRemote() {
        return isRemote(uri);
    }

    /**
     * An http or https uri.
     */
    static boolean isRemote(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A file in the assets: no scheme, such as "intro.wav" or "music/a.mp3".
     */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    /**
     * The asset's path under the playlist's folder, if it has one. For example, folder "music"
     * and uri "a.mp3" give "music/a.mp3".
     */
    String getAssetPath(String folder) {
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    boolean isDownloadable() {
        // A remote live stream is never offered for download; remote files and remote playlist
        // entries are.
        return isRemote() && !trackType.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        // Titles and other fields are ignored, so two items with the same uri and different titles
        // are equal.
        return o instanceof AudioItem && ObjectUtils.equal(uri, ((AudioItem) o).uri);
    }

    @Override
    public int hashCode() {
        // This matches equals: equal uris give equal hashes, and a null uri gives 0.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(details);
        out.writeString(uri);
        out.writeString(trackType.name());
    }
}
