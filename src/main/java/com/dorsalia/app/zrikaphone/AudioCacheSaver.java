/*
 * Saves one cache map in a foreground worker service. It fetches the map registered with
 * AudioCacheService under the requested file name, writes it to that file of the app's files dir,
 * and broadcasts SAVED or ERROR together with the file name. A missing map is handled as a failed
 * write.
 */
package com.dorsalia.app.zrikaphone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that file of the app's files dir and answers
 * SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's foreground workers, on AudioCacheService's channel. */
    static Notification getNotification(Context context) {
        // Only a title and a system sync icon are set, so the notification carries no tap action.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes to the foreground as soon as it is created, before any intent is
        // handled. Its id, 1001, differs from the updater's 1002, so the two notifications do not
        // replace each other.
        startForeground(1001, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String event = "SAVED";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            if (cacheMap == null) {
                // Throwing here sends the missing-map case down the same ERROR path as a failed
                // write.
                throw new IOException("No cache map for " + filename);
            }
            // writeTo holds the map's lock for the whole write, so changes to the map wait until
            // the file is done.
            cacheMap.writeTo(getFileStreamPath(filename));
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.dorsalia.app.zrikaphone.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
