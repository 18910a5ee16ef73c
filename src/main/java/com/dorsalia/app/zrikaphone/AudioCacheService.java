/*
 * Keeps an in-memory map of audio items keyed by source uri. It starts downloads of those items
 * through a downloader service, and loads and saves the map through loader, saver and updater
 * services that report back by local broadcast. Requests arrive as start intents in onStartCommand
 * or as direct CacheController calls on the bound instance, and four receivers registered in
 * onCreate take the results: they update item status, the set of pending uris and the
 * active-download count, then rebroadcast app-wide events. Each status change stamps
 * lastChangeTime, and the map is saved again when the last active download ends or the service is
 * destroyed, if a change is newer than the start of the last successful save. One load and one
 * save are tracked at a time through loadingFile and savingFile, while a static registry shares
 * maps by cache filename beyond any single instance.
 */
package com.dorsalia.app.zrikaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by delegating item queries and updates to the current cacheMap, which
 * can be swapped for a map from the registry when another cache file becomes current or a merging
 * load completes.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM only get the service
     * running and trigger nothing else.
     */
    public static final String ACTION_START = "com.dorsalia.app.zrikaphone.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.dorsalia.app.zrikaphone.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dorsalia.app.zrikaphone.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.dorsalia.app.zrikaphone.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.dorsalia.app.zrikaphone.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.dorsalia.app.zrikaphone.AudioCache.action.SET_ITEM";

    /**
     * EXTRA_FROM_URI and EXTRA_TO_PATH are both read from downloader broadcasts and written into
     * this service's own events, so the same strings serve as keys in both directions.
     */
    public static final String EXTRA_FILENAME = "com.dorsalia.app.zrikaphone.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.dorsalia.app.zrikaphone.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dorsalia.app.zrikaphone.extra.TO_PATH";
    /**
     * Keys shared with the helper services: they are written into the intents that start those
     * services and read back from their result broadcasts, so each string has to stay identical on
     * both sides.
     */
    private static final String EXTRA_OVERWRITE = "com.dorsalia.app.zrikaphone.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.dorsalia.app.zrikaphone.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dorsalia.app.zrikaphone.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER = "com.dorsalia.app.zrikaphone.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dorsalia.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorsalia.app.zrikaphone.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.dorsalia.app.zrikaphone.extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = "com.dorsalia.app.zrikaphone.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_IT_HAS_CHANGED = "com.dorsalia.app.zrikaphone.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_KEY = "com.dorsalia.app.zrikaphone.extra.KEY";
    private static final String EXTRA_PATH = "com.dorsalia.app.zrikaphone.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dorsalia.app.zrikaphone.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dorsalia.app.zrikaphone.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dorsalia.app.zrikaphone.extra.TOTAL_BYTES";

    /**
     * Events sent through LocalBroadcastManager, so only receivers inside this process get them.
     */
    public static final String EVENT_DOWNLOADED = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.DOWNLOADED";
    public static final String EVENT_ALREADY_IN_CACHE = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String EVENT_DELETED = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.DELETED";
    public static final String EVENT_LOADED = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.LOADED";
    public static final String EVENT_SAVED = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.SAVED";
    public static final String EVENT_CANCELLED = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.CANCELLED";
    public static final String EVENT_ERROR = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.ERROR";
    public static final String EVENT_STATUS_CHANGED = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_STATUS = "com.dorsalia.app.zrikaphone.extra.STATUS";
    public static final String EXTRA_FILE = "com.dorsalia.app.zrikaphone.extra.FILE";
    private static final String EVENT_DOWNLOADING = "com.dorsalia.app.zrikaphone.AudioCache.broadcast.DOWNLOADING";

    /**
     * Name of the cache file the current cacheMap belongs to, empty until setCurrentFile runs;
     * download() stamps it onto each download so the result can later be matched against whatever
     * file is current by then.
     */
    String currentFile = "";
    /**
     * Filename of the save in progress, or empty when none; startSaver skips a repeat request for
     * it, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Filename of the load in progress, or empty; loadCache skips a repeat request for it, and
     * cancel, not-found and error results count only when they name it.
     */
    private String loadingFile;
    /**
     * A load to start once the save in progress ends; the saver receiver runs it after a saved,
     * cancelled or error result.
     */
    private String pendingFile = "";

    /**
     * Turns the map's delete outcome into EVENT_DELETED or an EVENT_ERROR whose message names the
     * path; it is also reattached to any registered map that becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                sendDeleted(fromUri, path);
            }
            else {
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as a fresh map wired to deleteListener; onCreate attaches statusListener, and
     * setCurrentFile or a merging load may later replace it with a map from the registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change stamps lastChangeTime, which isChanged compares with lastSaveTime, then
     * rebroadcasts the item key and state, and also forwards them to listener when one is set.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(EVENT_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant's name string, not as the enum value.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Adds a map to the static registry under a cache filename, or removes that entry when the map
     * is null; null or empty keys are ignored. The registry is created on first use and, being
     * static, outlives any one service instance.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(key, cacheMap);
                }
                else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix for boolean preference keys; a cache file named "x" is flagged under "notfound_x".
     */
    private static final String PREFS_NOTFOUND_ = "notfound_";

    /**
     * Reports whether markNotFound has flagged this cache filename; an empty key or an absent
     * preference reads as false. The key must be non-null, since its length is read before any
     * check.
     */
    static boolean isNotFound(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean(PREFS_NOTFOUND_ + key, false);
            }
        }
        return false;
    }

    /**
     * Persists the flag with apply, which writes in the background; null or empty keys are
     * ignored. Set after a merge-and-delete load has consumed the file, and when such a load finds
     * no file at all.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_ + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Wall-clock millis of the latest status change or merge; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Zero until the first successful save, so any change made before then counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Recorded by startSaver when a save begins, and copied into lastSaveTime once that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * Extra listener that each status change is forwarded to when it is non-null.
     */
    private CacheController.StatusListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built from this instance, so clients call the
        // CacheController methods directly on the service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any event is sent, because every send
        // helper and registration goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because download and deleteCache later ask NetworkChecker.isAvailable
        // before acting.
        NetworkChecker.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the compat builder ignores the
        // channel id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            // The id "audio_cache" has to match the channel id that getNotification passes to its
            // builder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);

            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Swaps out a missing map or the shared EMPTY instance, so the status listener below is
        // never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // nulls the field, so the pairing stays one-to-one.
        if (downloaderReceiver == null) {
            // Listens for the five downloader results that FileDownloaderReceiver handles.
            IntentFilter downloadedFilter = new IntentFilter("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalia.app.zrikaphone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorsalia.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorsalia.app.zrikaphone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in progress.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // The updater records downloads for cache files that weren't current; its results close
        // out pending uris here.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalia.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorsalia.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorsalia.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no further helper result reaches this instance while its map is
        // detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of currentFile if a change is newer than the last save; startSaver puts
        // the map in the registry under that name before starting the saver, and only the name
        // goes into the intent.
        saveIfChanged();
        if (cacheMap != null) {
            // A registered map outlives this instance in the static registry, so its listeners are
            // cleared to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map gone, the CacheController queries fall back to their empty results.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again to
     * this still-running instance.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Process-wide maps by cache filename; static, so maps stay reachable after a service instance
     * is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once and reused, so progress updates only change the text and progress bar of one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Uris whose download has started or been reported as downloading, with no final result yet;
     * it is set back to null when it empties, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Downloads that hold the service in the foreground. Each final result for a pending or
     * current uri decrements it; at zero the map is saved if changed and the foreground
     * notification is removed. It is clamped to zero, so surplus results leave it at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;

    /**
     * True when a status change came after the start time of the last successful save. Example: a
     * save starts at 1000 and succeeds, and a change lands at 1500; since 1500 > 1000, the map
     * counts as changed.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * startSaver does nothing when currentFile is empty or a save of it is already running.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Ongoing and alert-once, so repeated progress updates neither sound again nor let the user
     * swipe the notification away.
     */
    private NotificationCompat.Builder getNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a uri added twice still needs only one result to clear it.
     */
    private void addPending(String downloadId) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadId);
    }

    /**
     * False for a null id, and false before any uri has been added.
     */
    final boolean isPending(String downloadId) {
        return pendingDownloads != null && downloadId != null && pendingDownloads.contains(downloadId);
    }

    /**
     * Handles results from the updater service, which this service starts for downloads finished
     * under another cache file; the updater names the uri in EXTRA_KEY rather than EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorsalia.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // A cancelled PendingIntent is ignored, so the result is still processed
                    // below.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Only pending uris count down activeDownloads; a uri that isn't pending still
                    // gets EVENT_DOWNLOADED, without touching the count.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, path);
                        activeDownloads--;
                        // At zero remaining, saves the map if changed, and stopForeground(true)
                        // also removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(fromUri, path);
                    }
                }
            }
            else
            if ("com.dorsalia.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("com.dorsalia.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load takes effect only if its filename is still currentFile,
     * while a merge-and-delete load folds the current map into that file's registered map and then
     * deletes the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merging the current file into itself is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map is found in the registry by filename; if none is
                            // registered, nothing at all happens.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        // merge is called on the loaded map with the map in use as
                                        // its argument; the loaded map then becomes current and is
                                        // registered under currentFile, so the current name now
                                        // finds the merged map.
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // outcome ignored.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // nothing to do
                                        }
                                    }).execute(path);
                                }
                                // After this, getCacheMap returns null for the merged-away name
                                // and isNotFound reports true for it.
                                markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.registerCache(filename, null);
                                // Counts the merge as a change, so the next saveIfChanged writes
                                // the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    }
                    else {
                        // Results for a file that is no longer current are ignored.
                        if (filename.equals(currentFile)) {
                            // If the registry has a map for the file, the map in use is merged
                            // into it and it becomes current; otherwise a new empty map is
                            // registered and another load starts.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel of the tracked load is reported.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file in a merge-and-delete load is only flagged; no event is sent, as
                // the current map is unaffected.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
            else if ("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-and-delete errors are silent, while plain load errors send a generic
                // EVENT_ERROR with an empty file.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Ends the tracked save on any outcome and ignores results for other filenames; after each
     * outcome it starts the pendingFile load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorsalia.app.zrikaphone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is the time the saver was started: a status change made while
                    // it was writing may be missing from the file, so it still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    sendSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile itself when the names match; the reset
                        // after it covers a load that was skipped because that file was already
                        // loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dorsalia.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dorsalia.app.zrikaphone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. A result applies when it was started for currentFile or its uri
     * is in the current map; a DOWNLOADED result for another file is also passed to the updater
     * service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compares the file the download was tagged with by download() against the file
            // current now.
            if (filename != null && filename.equals(currentFile)) {
                isCurrent = true;
            }
            if ("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item downloading and adds it to pending, as download() does after
                    // starting the downloader.
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        addPending(fromUri);
                        sendDownloading(fromUri, path);
                    }
                }
            } else
            if ("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the item as cached and downloaded in the current map.
                        cacheMap.setCacheFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Read before the uri is removed below, since removing it would make
                        // isPending return false.
                        boolean isPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, path);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another file, forwards every downloader extra, plus the key, path and
                    // cache filename, to the updater as a foreground start; results missing any of
                    // the three are not forwarded.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.dorsalia.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            serviceIntent.putExtra(EXTRA_KEY, fromUri);
                            serviceIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else
            if ("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0l);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0l);
                        String filenameText = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            // Shows only the last path segment, split at '/' or failing that at
                            // '\\'. Example: "/d/a/b.mp3" shows "b.mp3", and a path with neither
                            // separator is shown whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filenameText = path.substring(i + 1);
                            } else {
                                filenameText = path;
                            }
                        }

                        Notification notification = getNotification()
                                .setContentText(filenameText)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Uses the same id as the foreground notification from download(), so
                        // progress updates that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else
            if ("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                        // A result for currentFile counts down even when its uri isn't pending.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if ("com.dorsalia.app.zrikaphone.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                        // A non-empty downloader message is passed on; otherwise a generic error
                        // goes out.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendError(errorMessage);
                        } else {
                            sendError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // nothing to do
        } else {
            if (ACTION_SAVE_CACHE.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        filename = currentFile;
                    }
                }
                // With onlyIfChanged set, the save starts only when isChanged; otherwise it starts
                // regardless.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_IT_HAS_CHANGED, false);
                if (!onlyIfChanged || isChanged()) {
                    saveCache(filename);
                }
            } else if (ACTION_LOAD_CACHE.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        filename = currentFile;
                    }
                }
                loadCache(filename);
            } else if (ACTION_SET_ITEM.equals(action)) {
                // nothing to do
            } else if (ACTION_DOWNLOAD.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The autoplay PendingIntent, if present, travels with the download and is sent
                // when the result arrives.
                PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(fromUri, overwrite, autoplay, pendingIntent);
            } else if (ACTION_DELETE.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCache(fromUri);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * A receiver's filter must list every category the intent carries, so listeners of these
     * events need CATEGORY_DEFAULT in their filters.
     */
    final void sendDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(EVENT_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(EVENT_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(EVENT_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is empty, so listeners can't tell which item failed.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the localised message and the item key, unlike the two plain error senders.
     */
    final void sendErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled, loaded and saved events carry the name under EXTRA_FILENAME, while error and
     * status events use EXTRA_FILE.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null for a null or empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cacheMap = cacheRegistry.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * The uri's downloaded file in the screen's cache file "audio_cache.dat", or null.
     */
    static String getDownloadedPath(String fromUri) {
        // Reads only the map registered under that name, never the service's current map, so it
        // needs no running instance once that map is registered.
        AudioCacheMap cacheMap = getCacheMap("audio_cache.dat");
        return (cacheMap != null) ? cacheMap.getDownloadedPath(fromUri) : null;
    }

    /**
     * Returns true when the uri is already pending, is cached with its file present, or a download
     * was started; returns false with no map, an empty uri, or no network.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending uri returns at once, so a second request for it never starts a second
        // download.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an item flagged as saved whose file still exists is reported
            // already cached and set READY; a missing file falls through to a fresh download.
            if (!overwrite && cacheMap.isSaved(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    sendAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                // Counted and shown only when the downloader is started, as only then does a
                // result come back to end it.
                Notification notification = getNotification()
                        .setContentText("")
                        .build();
                // Counted before startForeground, so the matching decrement in the receivers can
                // bring the count back to zero and drop foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
                // Creates the cache directory if it is missing, before the temp path is made.
                File parentFile = new File(cacheMap.getDirectory());
                parentFile.mkdirs();
                // The temp path is stored on the item, while the downloader is handed the final
                // path from getPath.
                String tmpPath = cacheMap.createTempPath(fromUri);
                cacheMap.setTempPath(fromUri, tmpPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // If currentFile has changed by the time the result arrives, the receiver forwards
                // that result to the updater for this file instead.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable for the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // The DOWNLOADING broadcast adds the same uri again, which the set ignores.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadIfNew(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isSaved(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    // Runs when the background delete completes; only success
                                    // clears the flag and reports the path.
                                    if (success) {
                                        cacheMap.setCacheFlag(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.State.READY);
                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            cacheMap.setCacheFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the map registered under filename current, merging the old map into it when
     * loadExisting is set and the two differ; with no registered map, registers a new empty one
     * and starts loading the file. currentFile is updated last.
     */
    final void setCurrentFile(String filename, boolean loadExisting) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusListener;

            // Registers the new map before loading, so lookups by this name find it while the load
            // runs.
            registerCache(filename, this.cacheMap);
            loadCache(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (loadExisting && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFile = filename;
    }

    @Override
    public final void setCacheFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCacheFlag(fromUri, flag);
        }
    }

    /**
     * Without a map it returns CacheItem.empty() rather than null; otherwise it passes on whatever
     * the map returns.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These query delegates return false or "" when no map is set, as after onDestroy.
     */
    @Override
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(fromUri);
        }
        return result;
    }

    @Override
    public final boolean isSaved(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isSaved(fromUri);
        }
        return result;
    }

    @Override
    public final String getPath(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(fromUri);
        }
        return result;
    }

    /**
     * Goes through the map, so the change reaches statusListener and stamps lastChangeTime.
     */
    @Override
    public final void updateStatus(String fromUri, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * The path of a file of the cache directory, or "" without a map.
     */
    final String getFilePath(String fileName) {
        return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The saver gets only the name, so the map is put in the registry under it first; the start
     * time is kept for lastSaveTime, and a request for a file already being saved is dropped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, so it may be launched while the app is in the
                // background on Android O and later.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader unless that same file is already loading; a different name replaces
     * loadingFile, after which the cancel, not-found and error results of the earlier load are
     * ignored.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }
}
