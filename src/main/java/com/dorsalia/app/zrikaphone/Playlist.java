/*
 * Holds an ordered list of AudioItems and a current index, and steps through them in play order
 * under the shuffle and repeat modes. Play order maps positions to item indices: positions are the
 * indices themselves when sequential, and entries of shuffleOrder when shuffled, rebuilt lazily by
 * isShuffled. Serializer writes a playlist as JSON with its save time and loads it into a fresh
 * Playlist, which the Serializer constructor copies. PlaylistExpander and its subclass Expander
 * build a playlist from resource arrays, replacing playlist links by the tracks of their .m3u or
 * .pls file. verifyState throws off the main thread.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a list screen, its current track and its shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * A single source type exists; it is saved and loaded by name.
     */
    public enum SourceType { AUTOMATIC }

    /**
     * AUTOMATIC is a track that ended, MANUAL the Next button.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    List<AudioItem> items = new ArrayList<>();
    /**
     * Position to item index, e.g. [2, 0, 1] plays item 2 first; null until shuffle runs or a load
     * supplies one.
     */
    ArrayList<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    SourceType type = SourceType.AUTOMATIC;
    String id;
    String controllerClassName;
    String folder;
    String title;
    String sourceUrl;
    String source;
    String author;
    String category;
    String artwork;
    /**
     * Not saved by Serializer nor copied by the loading constructor, so it starts Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a Serializer has loaded.
     */
    Playlist(Serializer loader, Context c) {
        // Takes over the loaded playlist's lists without copying them, so the Serializer's
        // playlist and this one share items and shuffleOrder.
        Playlist p = loader.playlist;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        type = p.type;
        id = p.id;
        controllerClassName = p.controllerClassName;
        folder = p.folder;
        title = p.title;
        sourceUrl = p.sourceUrl;
        source = p.source;
        author = p.author;
        category = p.category;
        artwork = p.artwork;
        currentIndex = p.currentIndex;
    }

    /**
     * True when the shipped track types hold a playlist link to expand.
     */
    static boolean isExpandable(Context context) {
        // Compares the resource strings with the enum name, so an entry must read exactly
        // "PLAYLIST".
        for (String type : context.getResources().getStringArray(R.array.Audio222052_track_types)) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared by the activity and the player without locks, so they are compared and
     * swapped on the main thread only.
     */
    static void verifyState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    int size() {
        return items.size();
    }

    boolean hasSameItems(Playlist other) {
        // Uses List.equals, so the same items in another order do not match.
        return other != null && items.equals(other.items);
    }

    /**
     * A new random order of all tracks, the current one first.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0, n = items.size(); i < n; ++i) {
            shuffleOrder.add(i);
        }
        // Every index appears once, so the order is a permutation of 0 to size-1.
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // Puts the current track at position 0 so play continues from it: with order [3, 2, 0,
            // 1] and current 2, indexOf gives 1 and the swap yields [2, 3, 0, 1].
            Collections.swap(shuffleOrder, 0, shuffleOrder.indexOf(currentIndex));
        }
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index means no current track (-1).
     */
    void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(5) leaves -1 rather than an index that getItem would
        // reject.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // isCurrentIndex(-1) is false even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the next track in play order and returns it. Without a current track it is the
     * first. A track that ended under ONE_TRACK plays again; past the last track ALL_TRACKS wraps
     * around and the others return -1, keeping the current index.
     */
    int next(AdvanceMode mode) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        if (!isValidIndex(currentIndex)) {
            // In shuffle mode this is shuffleOrder.get(0), not item 0.
            currentIndex = orderAt(0);
            return currentIndex;
        }
        // Only a track that ended repeats; the Next button still moves on under ONE_TRACK.
        if (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.AUTOMATIC) {
            return currentIndex;
        }
        // Works on positions, not indices: with order [2, 0, 1] and current 0, position 1 becomes
        // 2 and the next track is item 1. Sequentially with three items and current 2, position 3
        // is past the end: ALL_TRACKS wraps to 0, the others return -1.
        int position = positionOf(currentIndex) + 1;
        if (position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns it. Before the first track
     * ALL_TRACKS wraps around and the others return -1, as does no current track.
     */
    int previous() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wraps to the last position, e.g. from position 0 of five tracks to position 4.
            position = items.size() - 1;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /**
     * Turns a play-order position into an item index.
     */
    private int orderAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * The inverse of orderAt; in shuffle mode a linear search of shuffleOrder.
     */
    private int positionOf(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * In shuffle mode, makes a shuffle order first when there is none that fits the items.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A loaded order that no longer fits, or none at all, is replaced by a fresh shuffle that
        // puts the current track first, so a call to next or previous can reorder the remaining
        // tracks.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Reads a stream to its end as UTF-8 text, and closes it.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decodes once after all bytes are in, so a multi-byte character split across two
            // reads is not broken.
            return bytes.toString("UTF-8");
        } finally {
            // Closes the stream even when a read fails.
            in.close();
        }
    }

    /**
     * Writes a playlist with the time it was saved as JSON text, and reads it back.
     */
    static class Serializer {

        enum LoadState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a state written on another thread is seen by the isCancelled checks in the
         * load loop.
         */
        volatile LoadState state;
        long savedAt;
        Playlist playlist;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            // Stamped before the JSON is built, so the field matches the saved text.
            savedAt = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", savedAt);
                // Android's JSONObject.put drops the key when the value is null, and load's
                // optString with a null fallback turns the missing key back into null.
                json.put("id", playlist.id);
                json.put("type", playlist.type.name());
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("controllerClassName", playlist.controllerClassName);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("source", playlist.source);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    // The shuffle order is saved only when one exists; on load its absence leaves
                    // shuffleOrder null.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("details", item.details);
                    // Stored by enum name and read back with valueOf, so renaming a constant makes
                    // old files fail to load.
                    o.put("trackType", item.trackType.name());
                    items.put(o);
                }
                json.put("items", items);
                // Only the JSON text goes out, with no length prefix; load reads the file to its
                // end.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A missing file throws FileNotFoundException; text that is no saved playlist ends FAILED.
         * A cancel is honoured between tracks.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // A missing file throws here, before the try, so the state stays LOADING.
            String text = readText(context.openFileInput(filename));
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                // savedAt, type, shuffleMode, repeatMode and items are required: a missing key
                // throws JSONException and an unknown enum name throws IllegalArgumentException,
                // both ending in FAILED.
                savedAt = json.getLong("savedAt");
                p.id = json.optString("id", null);
                p.type = SourceType.valueOf(json.getString("type"));
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.controllerClassName = json.optString("controllerClassName", null);
                p.sourceUrl = json.optString("sourceUrl", null);
                p.source = json.optString("source", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); ++i) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                // The cancel check sits on every item, so a long list stops within one track.
                for (int i = 0; i < items.length() && !isCancelled(); ++i) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.details = o.optString("details", null);
                    p.items.add(item);
                }
                // Set after the items are in, so the saved index is checked against the loaded
                // count: index 7 with five items becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                if (!isCancelled()) {
                    // A cancelled load leaves the previous playlist and the CANCELLED state
                    // untouched.
                    playlist = p;
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays (file, title, description, track type). Unless
     * FIXED, an entry of type PLAYLIST (an .m3u or .pls file in the assets or at a URL) is
     * replaced by the tracks it lists.
     */
    static class PlaylistExpander {

        enum ExpandState { FIXED, STARTED, EXPANDING, EXPANDED, FAILED, CANCELLED }

        /**
         * Case-insensitive key, entry number and value: "File2=a.mp3" gives file, 2 and a.mp3.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        final Context context;
        /**
         * Volatile with cancelled, so the worker's loop sees a change made on another thread.
         */
        volatile ExpandState expandState = ExpandState.STARTED;
        volatile boolean cancelled;
        /**
         * Holds the tracks collected so far; each setTracks call appends to it, and build copies
         * it.
         */
        final List<AudioItem> items = new ArrayList<>();
        String playlistId;
        String title;
        String controllerClassName;
        String source;
        String author;
        String category;
        String artwork;
        SourceType type = SourceType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * Stops between entries on cancel; a link that can't be read ends in FAILED.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays run in parallel and are indexed up to files.length, so the other three
            // must be at least as long.
            for (int i = 0; i < files.length && !cancelled && expandState != ExpandState.FAILED; ++i) {
                // An unknown type name throws IllegalArgumentException, which is not caught here.
                AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                // Under FIXED a PLAYLIST entry is kept as a single item pointing at the list file.
                if (trackType == AudioItem.TrackType.PLAYLIST && expandState != ExpandState.FIXED) {
                    try {
                        addLinkedTracks(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Tracks already added stay in items, but the loop ends and build returns
                        // null.
                        expandState = ExpandState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
        }

        /**
         * Null when expanding failed or was cancelled.
         */
        Playlist build() {
            if (expandState == ExpandState.FAILED || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            // A copy, so the built playlist does not share the expander's list.
            playlist.items = new ArrayList<>(items);
            playlist.id = playlistId;
            playlist.title = title;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.controllerClassName = controllerClassName;
            playlist.source = source;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so the shuffle has no track to move to the front.
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reads an .m3u (#EXTINF:seconds,title before each entry; -1 seconds is a live stream) or
         * a .pls (FileN, TitleN, LengthN). Relative entries are taken from the link's folder.
         */
        private void addLinkedTracks(String link, String description) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;
            if (AudioItem.isRemote(link)) {
                connection = (HttpURLConnection) new URL(link).openConnection();
                // Both waits are limited to 15 seconds, so a dead server ends in an IOException
                // rather than a hang.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // Only 200 is accepted, unlike Downloader, which takes any 2xx.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + link);
                }
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(link);
            }
            String text;
            try {
                text = readText(in);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The format follows the extension alone; anything not ending in .pls is read as .m3u.
            boolean pls = link.toLowerCase(Locale.US).endsWith(".pls");
            // Keyed by entry number, so tracks come out in numeric order: File10 after File2,
            // where text order would put it first.
            TreeMap<Integer, AudioItem> plsItems = new TreeMap<>();
            String title = null;
            AudioItem.TrackType trackType = AudioItem.TrackType.FILE;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                Matcher pair = PLS_LINE.matcher(line);
                if (pls && pair.matches()) {
                    Integer number = Integer.valueOf(pair.group(2));
                    AudioItem item = plsItems.get(number);
                    if (item == null) {
                        // The first key seen for a number creates the item with the link's
                        // description; its other keys then fill it in.
                        item = new AudioItem(null, null, description, AudioItem.TrackType.FILE);
                        plsItems.put(number, item);
                    }
                    String key = pair.group(1).toLowerCase(Locale.US);
                    if (key.equals("file")) {
                        item.uri = resolve(link, pair.group(3).trim());
                    } else if (key.equals("title")) {
                        item.title = pair.group(3).trim();
                    } else if (pair.group(3).trim().equals("-1")) {
                        item.trackType = AudioItem.TrackType.LIVE_STREAM;
                    }
                } else if (!pls && line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1,Radio" gives seconds "-1" and title "Radio"; "#EXTINF:120" has
                    // no comma, so seconds is "120" and the title null.
                    String seconds = line.substring(8, (comma < 0) ? line.length() : comma).trim();
                    trackType = seconds.equals("-1") ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE;
                    title = (comma < 0) ? null : line.substring(comma + 1).trim();
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    addLinkedTrack(new AudioItem(resolve(link, line), title, description, trackType));
                    // Reset so an EXTINF line applies to the next entry only.
                    title = null;
                    trackType = AudioItem.TrackType.FILE;
                }
            }
            for (AudioItem item : plsItems.values()) {
                // A .pls number that has only a Title or Length line and no File line is dropped.
                if (item.uri != null) {
                    addLinkedTrack(item);
                }
            }
        }

        /**
         * A track without a title is named after its file.
         */
        private void addLinkedTrack(AudioItem item) {
            if (item.title == null || item.title.length() == 0) {
                item.title = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            }
            items.add(item);
        }

        private static String resolve(String link, String entry) throws IOException {
            if (AudioItem.isRemote(link)) {
                return new URL(new URL(link), entry).toString();
            }
            int slash = link.lastIndexOf('/');
            // For an asset, "lists/x.m3u" with "a.mp3" gives "lists/a.mp3"; entries holding "://"
            // and links with no folder are returned unchanged.
            return (entry.contains("://") || slash < 0) ? entry : link.substring(0, slash + 1) + entry;
        }
    }

    /**
     * The playlist manager's expander: expand runs on its worker thread and can be cancelled
     * from the main thread between entries.
     */
    static class Expander extends PlaylistExpander {

        Expander(Context context, String playlistId, String title) {
            super(context);
            this.playlistId = playlistId;
            this.title = title;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expandState = ExpandState.EXPANDING;
            setTracks(files, titles, descriptions, types);
            // A cancel takes precedence: the state becomes CANCELLED even when a link had failed.
            if (cancelled) {
                expandState = ExpandState.CANCELLED;
            } else if (expandState != ExpandState.FAILED) {
                expandState = ExpandState.EXPANDED;
            }
            // Returns itself so a caller can chain build after expand.
            return this;
        }
    }
}
