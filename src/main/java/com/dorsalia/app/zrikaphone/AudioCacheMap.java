/*
 * Holds the cache items of one cache file, keyed by uri, behind the map's own lock. Setters create
 * an item on first use through obtain and tell statusListener outside the lock. getPath and
 * createTempPath place files in the static directory that init sets. writeTo and readFrom store
 * the whole map in a versioned binary file through AtomicFile, and merge folds another map's items
 * into this one.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by uri. Downloaded files live in the directory "audio_cache"
 * of the app's files dir. Status changes are told to statusListener.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * One shared instance; anything set on it is seen by every user of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;
    /**
     * Null until init runs; getDirectory, getPath and createTempPath read it.
     */
    private static File directory;

    /**
     * May be null, and then status changes are told to nobody.
     */
    CacheController.StatusListener statusListener;
    AudioCacheMap.DeleteListener deleteListener;
    /**
     * Read and written only while holding this map's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Called in AudioCacheService.onCreate, before any map is used. */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache");
    }

    /**
     * Takes the items of other. An item here that is downloaded stays unless other's is downloaded
     * too.
     */
    final void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and only then is this map's lock taken.
        // Neither lock is held while waiting for the other, so two maps merging into each other
        // cannot block each other.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // For example, if "u" is downloaded here and not downloaded in other, this map
                // keeps its own item; if both are downloaded, or this one is not, other's item
                // replaces it.
                if (item == null || !item.downloaded || entry.getValue().downloaded) {
                    // The same CacheItem object is now held by both maps, so a later change
                    // through either map shows in both.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    final synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** An unknown uri gives an empty item that is not kept. */
    final synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not stored, so it does not make hasItem true.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold this map's lock. It stores a new default item the first time a uri is
     * seen.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    final void setStatus(String fromUri, CacheItem.State status) {
        synchronized (this) {
            obtain(fromUri).state = status;
        }
        // The listener runs outside the lock, so it can call back into this map without waiting on
        // itself.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    final synchronized CacheItem.State getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /** A change of the flag is told to statusListener as well, so the map gets saved. */
    final void setCacheFlag(String fromUri, boolean flag) {
        CacheItem.State status;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.downloaded == flag) {
                // An unchanged flag returns early, and the listener is not called.
                return;
            }
            item.downloaded = flag;
            status = item.state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    final synchronized boolean isSaved(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /** The path of the uri's file, or "" when it has none. */
    final synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        // Only the file name is stored, so the path is always rebuilt under the current cache
        // directory.
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /** The uri's downloaded file when it is saved and still on disk, else null. */
    final String getDownloadedPath(String fromUri) {
        // Null unless the item's downloaded flag is set and its file still exists on disk.
        String path = isSaved(fromUri) ? getPath(fromUri) : null;
        return (path != null && new File(path).exists()) ? path : null;
    }

    final String getDirectory() {
        return directory.getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the uri that no file and no item uses yet, for
     * example "remote.wav", then "1_remote.wav".
     */
    final synchronized String createTempPath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        String fileName = name;
        // The name is checked against files on disk and against names that items already hold, so
        // two pending downloads of the same name get different files. Counting goes "1_", then
        // "2_", and so on, until a name is free.
        for (int i = 1; new File(directory, fileName).exists() || isFileNameUsed(fileName); i++) {
            fileName = i + "_" + name;
        }
        return new File(directory, fileName).getAbsolutePath();
    }

    private boolean isFileNameUsed(String fileName) {
        // A linear scan over every item, run under the lock that the caller holds.
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** The uri's file becomes path, not downloaded yet. */
    final synchronized void setTempPath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        // Only the last part of the path is kept; getPath puts it back under the cache directory.
        item.fileName = new File(path).getName();
        item.downloaded = false;
    }

    final synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /**
     * The cache file: a version, the item count, then per item its uri, file name, downloaded
     * flag, state name and progress.
     */
    final synchronized void writeTo(File file) throws IOException {
        // finishWrite commits the new content, and failWrite restores the previous file. A failed
        // write therefore leaves the last good cache file in place.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null file name is written as "", so it reads back as "" and not null; getPath
                // treats the two alike.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            // The exception is thrown again so that the caller can report the failure.
            throw e;
        }
    }

    /** Reads a cache file. A download that was running when it was saved is queued again. */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        FileInputStream stream = new AtomicFile(file).openRead();
        try {
            DataInputStream in = new DataInputStream(stream);
            // Any other version stops reading before items are parsed, and the file is reported as
            // unreadable.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + file);
            }
            // The item count comes first; a count of zero or less gives an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown state name. The callers
                // catch this alongside IOException.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                if (item.state == CacheItem.State.DOWNLOADING) {
                    item.state = CacheItem.State.QUEUED;
                }
                cacheMap.items.put(uri, item);
            }
        } finally {
            stream.close();
        }
        return cacheMap;
    }
}
