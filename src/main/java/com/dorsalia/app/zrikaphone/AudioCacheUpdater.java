/*
 * Records a finished download in a foreground worker service. It uses the map registered under the
 * named cache file, or a map read from the file, or a new empty map. The key is marked downloaded
 * at the given path and the map is written back to the file. The answer carries a copy of the
 * request's extras, so the receiver gets back whatever context it sent.
 */
package com.dorsalia.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks a finished download in a cache file other than the current one: in the
 * map registered under that file, or else in the file's content, and writes the file. It answers
 * SAVED or ERROR with every extra it was given (key, path, autoplay ...). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorsalia.app.zrikaphone.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dorsalia.app.zrikaphone.extra.KEY";
    private static final String EXTRA_PATH = "com.dorsalia.app.zrikaphone.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1002, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent for it.
        if (!"com.dorsalia.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String event = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map read here, or a new one, has no status listener, so the changes below are
                // only saved to the file.
                cacheMap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // setTempPath stores the file name and clears the downloaded flag. setCacheFlag then
            // sets the flag again, which tells a registered map's listener about the change, and
            // setStatus reports DOWNLOADED.
            cacheMap.setTempPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setCacheFlag(key, true);
            cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);
            // The file is written even when the map is registered, so the change is on disk
            // whether or not the map is saved later.
            cacheMap.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.dorsalia.app.zrikaphone.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied onto the answer, including the key and the path.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
