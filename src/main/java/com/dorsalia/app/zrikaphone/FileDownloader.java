/*
 * Downloads one URI per queued request into a file or a directory, holding a wifi lock during the
 * transfer, and reports each stage as app-local broadcasts that carry the request's own extras.
 * onHandleIntent runs on the service's worker thread and calls downloadFile, which hands the
 * transfer to Downloader.download with a ProgressReporter that broadcasts progress and returns the
 * cancel flag. Cancel intents are read in onStartCommand on the main thread before being queued; a
 * match on source URI and timestamp sets the shared volatile flag and the reporter's flag, as
 * onDestroy also does.
 */
package com.dorsalia.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.dorsalia.app.zrikaphone.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.dorsalia.app.zrikaphone.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dorsalia.app.zrikaphone.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.dorsalia.app.zrikaphone.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.dorsalia.app.zrikaphone.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dorsalia.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.dorsalia.app.zrikaphone.extra.OVERWRITE";

    static final String BROADCAST_DOWNLOADING = "com.dorsalia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dorsalia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_PROGRESS = "com.dorsalia.app.zrikaphone.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED = "com.dorsalia.app.zrikaphone.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dorsalia.app.zrikaphone.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_PROGRESS_BYTES = "com.dorsalia.app.zrikaphone.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dorsalia.app.zrikaphone.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dorsalia.app.zrikaphone.extra.ERROR_MESSAGE";

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; with timestamp it identifies the download a cancel applies to.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    ProgressReporter reporter;

    /**
     * One instance per download; it holds a copy of the request intent so progress broadcasts
     * carry that request's extras.
     */
    private final class ProgressReporter implements Downloader.DownloadProgressListener
    {
        private String sourceUri;
        private long totalBytes;
        private Intent intent;

        boolean cancelled;

        ProgressReporter(String sourceUri, Intent intent)
        {
            this.sourceUri = sourceUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize()
        {
            // Five percent of the total but never under 2 MiB: a 100 MiB total gives 5 MiB, a 10
            // MiB total gives 512 KiB and so 2 MiB, and before setTotalBytes runs the total is 0,
            // giving 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
                broadcastProgress(sourceUri, progressBytes, totalBytes, intent);

            // The downloader receives the cancel flag as the return value. Once it is set, no
            // further progress is broadcast. The service's volatile flag also counts: a cancel
            // may come before this reporter is set up or seen by the main thread.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts reach only receivers registered with LocalBroadcastManager in this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was already handled in onStartCommand: its queued copy downloads nothing.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Null comes back only after an IOException that already sent an error broadcast; an
        // existing file kept because overwrite is off comes back as dest and is reported below as
        // downloaded.
        File dest = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before dest, so a cancelled request never reports DOWNLOADED; if it also failed,
        // the error broadcast has already gone out.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        
        if (dest != null)
            broadcastDownloaded(sourceUri, dest.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, and 0 on either side counts as current: a cancel
                // stamped 100 is ignored while a download stamped 200 runs, but applies to one
                // stamped 50.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel request older than the current download does not apply to it
                boolean current = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A cancel with no source URI stops whatever is running; an empty one matches
                // nothing; otherwise it must name the current URI and be current.
                if (sourceUri == null || (sourceUri.length() > 0 && sourceUri.equals(this.sourceUri) && current)) {
                    cancelled = true;
                    if (reporter != null) reporter.cancelled = true;
                    // Sent at once from the main thread; onHandleIntent sends another when the
                    // download returns.
                    broadcastCancelled(this.sourceUri, intent);
                }
            }
        }

        // The cancel intent is still queued here, which is why onHandleIntent returns early for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A download still running sees this at its next onProgress call, which then returns true.
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Returns the destination file, or null after an I/O failure.
     */
    private File downloadFile(String sourceUri, String destFilePath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if (sourceUri == null || destFilePath == null)
            return null;

        // Get/validate file path
        File dest = new File(destFilePath);

        // A directory gets a file name guessed from the URI, so a URI ending in /song.mp3 saved
        // into a directory gives song.mp3 inside it.
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            // This IllegalArgumentException is caught neither here nor in onHandleIntent.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            dest = new File(dest, filename);
        }

        // This early return takes no wifi lock, sends no DOWNLOADING broadcast and creates no
        // reporter.
        if (!overwrite && dest.exists())
            return dest;

        // Acquire wifi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download then goes ahead without the lock.
                    e.printStackTrace();
                }
            }

            // Start download
            broadcastDownloading(sourceUri, dest.getAbsolutePath(), intent);

            // Stored in the field before the download starts so a cancel arriving on the main
            // thread can reach it.
            reporter = new ProgressReporter(sourceUri, new Intent(intent));

            Downloader.download(sourceUri, dest, acceptHeader, unacceptableMimeTypes, reporter);

            return dest;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage(), intent);
        }
        finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    /**
     * Each broadcast helper copies the request's extras first and then sets its own keys over
     * them, so receivers can match events to requests by the caller's extras, such as
     * EXTRA_TIMESTAMP.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The resolved path, including the guessed file name when the request named a directory.
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
