/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * type extras, gets the track's bytes through open, writes them with copy into a file the media
 * store knows, and makes that entry the default for the type. On Android Q and later the media
 * store creates the file; earlier versions write it to the public folder and register its path.
 * Each non-null intent ends in one local broadcast: RINGTONE_SET only after the default has been
 * set, ERROR otherwise.
 */
package com.dorsalia.app.zrikaphone;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the system ringtone, notification sound or alarm sound: copies it into the
 * shared folder for that type, adds it to the media store with the type's flag and sets it as
 * the default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The caller sets the AudioItem parcelable, the asset folder (used only for asset tracks) and
     * a RingtoneManager TYPE_ constant under these keys.
     */
    static final String EXTRA_AUDIO_ITEM = "com.dorsalia.app.zrikaphone.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.dorsalia.app.zrikaphone.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.dorsalia.app.zrikaphone.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers in this process
     * hear them.
     */
    static final String BROADCAST_RINGTONE_SET = "com.dorsalia.app.zrikaphone.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.dorsalia.app.zrikaphone.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent; nothing is done for it and no broadcast goes out.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is a ringtone. Any value other than notification or alarm
        // also lands in the ringtones folder below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and changes only after the default is set, so a throw at any
        // step leaves ERROR.
        String action = BROADCAST_ERROR;
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file extension; when the extension is unknown,
            // audio/mpeg is used.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // The source is opened before anything is inserted or written, so an unreachable track
            // fails without leaving a file or a store entry behind.
            try (InputStream in = open(item, folder)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the type's shared folder
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        // copy closes the stream that the media store opened.
                        copy(in, resolver.openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // If the folder can't be made, the FileOutputStream below throws and the ERROR
                    // broadcast goes out.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            // On either path a null from insert becomes an IOException, so it shares the ERROR
            // handling.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // A refusal here arrives as a RuntimeException such as SecurityException, and the
            // catch below handles it like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set type " + type, e);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's asset, its downloaded copy or the remote file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Checked in this order so that a downloaded track is read from disk instead of being
        // fetched again.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        String cachedPath = AudioCacheService.getDownloadedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in to out, and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop ends when read returns -1. in is not closed here: the caller's try closes it.
        try (OutputStream dest = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                dest.write(buffer, 0, n);
            }
        }
    }
}
