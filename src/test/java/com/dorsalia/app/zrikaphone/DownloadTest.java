/*
 * Drives the audio cache and the file downloader through the launched Audio222052 screen, with a
 * local ContentServer serving the tracks. setUp resets the static cache registration, starts an
 * AppHost with its server and records every download and cache broadcast in events. The tests
 * count those events to decide when to stop waiting and what to assert. Cache tests pick
 * context-menu entries on a track's row and pump the host until the cache service reports the
 * track saved, cancelled or deleted. Downloader tests start FileDownloader directly with intents
 * and wait for its final broadcast. A restart is simulated by shutting the host down while keeping
 * its server, clearing the static registration and the started services, and building a new host.
 */
package com.dorsalia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.dorsalia.app.zrikaphone.stub.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The downloader names its file after the last path segment, remote.wav, when the target is a
     * directory.
     */
    private static final String REMOTE = "http://localhost:18230/files/remote.wav";
    private static final String SECOND = "http://localhost:18230/files/second.wav";
    /**
     * The cache file the service must have made current before launch returns; it lives under the
     * app's file-stream directory.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Cache file name of the older layout, which oldCacheFileIsMergedOnceAndDeleted writes and
     * expects to be merged and then removed.
     */
    private static final String OLD_CACHE_FILE = "Audio222052_cache.dat";
    private AppHost host;
    /**
     * Every broadcast heard since the test began (or since result cleared it), in order; count
     * scans it, so counts after a restart still include the first host's events.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Snapshot taken while a progress broadcast is delivered, so the test can inspect what the
     * notification showed during the transfer.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh process: no cache map in memory yet
        AudioCacheService.registerCache(CACHE_FILE, null);
        // withServer fills host.server, which the tests slow down, stop, or hand over to a new
        // host.
        host = new AppHost().withServer();
        // Must come after the host exists, because listen binds to host.app's
        // LocalBroadcastManager.
        listen();
    }

    /** Records the download broadcasts (a new host brings a new broadcast manager). */
    private void listen() {
        // The filter takes the downloader's five actions and the cache service's two events;
        // CATEGORY_DEFAULT is added so broadcasts that carry that category still match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR,
                AudioCacheService.EVENT_DOWNLOADED, AudioCacheService.EVENT_DELETED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
                // Every progress broadcast overwrites the snapshot, so after a download it holds
                // the state at the last progress event.
                if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                    // The cache service, registered first, has just posted the progress
                    progressNotification = downloadNotification();
                }
            }
        }, filter);
    }

    /**
     * Reads the notification posted under R.id.audio_download_notification from the shadow
     * NotificationManager; null when none is posted.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Pumps until the list has at least four rows and the cache service has CACHE_FILE current, so
     * the row picks and cache() calls that follow find both ready.
     */
    private ActivityController<Audio222052> launch() {
        ActivityController<Audio222052> controller = host.launch(new Intent(host.app, Audio222052.class));
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() >= 4
                && cache().currentFile.equals(CACHE_FILE));
        return controller;
    }

    /**
     * Looked up on every call rather than kept in a field, since a restart replaces host.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Picks the entry of the group in the context menu of the remote track's row. */
    private static void select(ActivityController<Audio222052> controller, int group) {
        select(controller, 1, group);
    }

    /**
     * Builds a context MenuItem for the row position and group via TrackInfoTest.item and hands it
     * to the activity as if the user had picked it.
     */
    private static void select(ActivityController<Audio222052> controller, int row, int group) {
        controller.get().onContextItemSelected(TrackInfoTest.item(controller.get(), row, group));
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : events) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void remoteTrackDownloadsStaysAfterRestartAndIsDeleted() {
        ActivityController<Audio222052> controller = launch();
        // Group 12 on the remote row; the test then waits until the track is saved and the cache
        // file is on disk.
        select(controller, 12);
        host.pumpUntil(() -> cache().isSaved(REMOTE) && host.app.getFileStreamPath(CACHE_FILE).exists());
        File file = new File(cache().getPath(REMOTE));
        // Cached tracks go under audio_cache in the app's files directory, named after the URL's
        // last segment.
        assertEquals(new File(host.app.getFilesDir(), "audio_cache/remote.wav"), file);
        assertEquals(8044, file.length());
        assertEquals(1, count(AudioCacheService.EVENT_DOWNLOADED));
        assertEquals("remote.wav", progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's progress equals the full file length checked above, and its text is
        // the file name.
        assertEquals(8044, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));

        // The app restarts: the services and the cache map are gone, the cache file is loaded
        controller.pause().stop().destroy();
        // The server is taken out of the old host before shutdown and put into the new one, which
        // is built without withServer, so one server serves both hosts.
        ContentServer server = host.server;
        host.server = null;
        host.shutdown();
        AudioCacheService.registerCache(CACHE_FILE, null);
        // Forgets the services the old host started, so later checks see only the new launch's
        // starts.
        host.shadowApp.clearStartedServices();
        host = new AppHost();
        host.server = server;
        // The new host brings a new broadcast manager, so the receiver is registered again.
        listen();
        controller = launch();
        // The reloaded cache file alone must bring back the saved state of REMOTE.
        host.pumpUntil(() -> cache().isSaved(REMOTE));
        // Asked for again, the saved track is not fetched and leaves no download notification behind
        select(controller, 12);
        host.pump();
        assertNull(downloadNotification());

        // Group 19 on the same row; afterwards both the map entry and the file are gone, with
        // exactly one EVENT_DELETED.
        select(controller, 19);
        host.pumpUntil(() -> !cache().isSaved(REMOTE) && !file.exists());
        assertEquals(1, count(AudioCacheService.EVENT_DELETED));
    }

    @Test
    public void runningDownloadIsCancelledAndQueuedAndLaterDownloadsAreSaved() {
        // The delay on served files keeps the transfer running long enough to be cancelled
        // mid-way.
        host.server.setFileDelay(1500);
        ActivityController<Audio222052> controller = launch();
        select(controller, 12);
        host.pumpUntil(() -> cache().getItem(REMOTE).state == CacheItem.State.DOWNLOADING);
        // The target path is read while the download runs, to check later that no partial file
        // stays behind.
        File file = new File(cache().getPath(REMOTE));
        // Another track waits behind it
        select(controller, 3, 12);
        select(controller, 13);
        // One at once, one when the transfer has stopped
        host.pumpUntil(() -> count(FileDownloader.BROADCAST_CANCELLED) == 2);
        assertEquals(CacheItem.State.CANCELLED, cache().getItem(REMOTE).state);
        assertFalse(cache().isSaved(REMOTE) || file.exists());
        assertEquals(0, count(FileDownloader.BROADCAST_DOWNLOADED));

        // The cancel stopped only that download: the queued one, and this one asked for again, run
        host.pumpUntil(() -> cache().isSaved(SECOND));
        // The delay is removed so the repeated download finishes without waiting.
        host.server.setFileDelay(0);
        select(controller, 12);
        host.pumpUntil(() -> cache().isSaved(REMOTE));
        assertEquals(8044, new File(cache().getPath(REMOTE)).length());
    }

    @Test
    public void downloadAndPlayStartsPlaybackFromTheFile() {
        // Gives every source a duration of 1000 and no preparation delay, so the shadow
        // MediaPlayer can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<Audio222052> controller = launch();
        // Group 11 on the remote row; once playing, the track must be saved and played from the
        // file, not streamed.
        select(controller, 11);
        AudioService player = host.service(AudioService.class);
        host.pumpUntil(player::isPlaying);
        assertTrue(cache().isSaved(REMOTE));
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void oldCacheFileIsMergedOnceAndDeleted() throws Exception {
        // Builds a map in the older layout: one temp path holding an empty file, flagged as
        // cached, written to OLD_CACHE_FILE before launch.
        AudioCacheMap old = new AudioCacheMap(null);
        String path = old.createTempPath(REMOTE);
        // The temp path's directory does not exist yet in a fresh app, so it is created before the
        // empty file.
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        old.setTempPath(REMOTE, path);
        old.setCacheFlag(REMOTE, true);
        File oldFile = host.app.getFileStreamPath(OLD_CACHE_FILE);
        old.writeTo(oldFile);

        ActivityController<Audio222052> controller = launch();
        // Launch must merge the old map and delete its file; REMOTE is then saved in the current
        // cache and the old name reported not found.
        host.pumpUntil(() -> !oldFile.exists());
        assertTrue(cache().isSaved(REMOTE));
        assertTrue(AudioCacheService.isNotFound(host.app, OLD_CACHE_FILE));

        // Restarting the activity must not start a service for the old file again: no started
        // intent names it in EXTRA_FILENAME.
        host.shadowApp.clearStartedServices();
        controller.stop().start();
        for (Intent intent : host.shadowApp.getAllStartedServices()) {
            assertFalse(OLD_CACHE_FILE.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)));
        }
    }

    private Intent download(String uri, File to) {
        // Overwrite is off, the timestamp of 1000 is what the cancel test compares against, and
        // text/html responses are refused.
        Intent intent = new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, false)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html")));
        host.app.startService(intent);
        return intent;
    }

    private Intent result(String uri, File to) {
        // Cleared first so that the last event, returned below, is this download's DOWNLOADED or
        // ERROR.
        events.clear();
        download(uri, to);
        host.pumpUntil(() -> count(FileDownloader.BROADCAST_DOWNLOADED) + count(FileDownloader.BROADCAST_ERROR) > 0);
        return events.get(events.size() - 1);
    }

    @Test
    public void downloaderNamesTheFileAfterTheUrlInADirectory() {
        Intent done = result(REMOTE, host.app.getCacheDir());
        File file = new File(host.app.getCacheDir(), "remote.wav");
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, done.getAction());
        assertEquals(file.getPath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(8044, file.length());
    }

    @Test
    public void downloaderKeepsAnExistingFile() throws Exception {
        // A 3-byte file already in place: with overwrite off the downloader reports DOWNLOADED yet
        // leaves its content as it was.
        File file = new File(host.app.getCacheDir(), "kept.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("old".getBytes());
        }
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, result(REMOTE, file).getAction());
        assertEquals(3, file.length());
    }

    @Test
    public void downloaderReportsHttpErrorsAndUnacceptableTypes() {
        File file = new File(host.app.getCacheDir(), "x.wav");
        // The stub server answers 404 for a missing file, and the code appears in the error
        // message.
        Intent error = result("http://localhost:18230/files/missing.wav", file);
        assertEquals(FileDownloader.BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra("com.dorsalia.app.zrikaphone.extra.ERROR_MESSAGE").contains("404"));
        // The .html path comes back as text/html, which the download intent lists as unacceptable;
        // the target file is never created.
        error = result("http://localhost:18230/7.html", file);
        assertEquals(FileDownloader.BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra("com.dorsalia.app.zrikaphone.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void downloaderCancelSkipsStaleRequestsAndStopsTheTransfer() {
        host.server.setFileDelay(1500);
        File file = new File(host.app.getCacheDir(), "slow.wav");
        download(REMOTE, file);
        host.pumpUntil(() -> count(FileDownloader.BROADCAST_DOWNLOADING) == 1);
        // A cancel older than the running download does not apply to it
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, REMOTE).putExtra(FileDownloader.EXTRA_TIMESTAMP, 500L));
        host.pump();
        assertEquals(0, count(FileDownloader.BROADCAST_CANCELLED));
        // Without a uri it cancels whatever runs
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L));
        // The stale cancel at 500 produced no CANCELLED, so both expected broadcasts come from the
        // cancel at 2000, which is later than the download's 1000.
        host.pumpUntil(() -> count(FileDownloader.BROADCAST_CANCELLED) == 2);
        assertEquals(0, count(FileDownloader.BROADCAST_DOWNLOADED) + count(FileDownloader.BROADCAST_ERROR));
        assertFalse(file.exists());
    }
}
