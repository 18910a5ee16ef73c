/*
 * Loads one cache file in a worker service. It reads the file from the app's files dir, registers
 * the parsed map with AudioCacheService under the file name, and answers with a local broadcast
 * whose action ends in the outcome. The file name and the MERGE_AND_DELETE flag are echoed back
 * unchanged, so the receiver can tell which request was answered.
 */
package com.dorsalia.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files dir, registers its map under the file name and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.dorsalia.app.zrikaphone.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The outcome stays LOADED unless a branch below replaces it.
        String event = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                // IllegalArgumentException comes from readFrom meeting a state name it does not
                // know. A map is registered only when the whole file parsed.
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
            } catch (IOException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.dorsalia.app.zrikaphone.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // A request without the flag is answered with false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
