/*
 * Exercises the playlist manager behind Audio222052: loading the saved playlist file, expanding
 * playlist links from the stub server, saving, refreshing, cancelling and failing, plus sharing
 * and a fixed playlist. setUp registers a receiver that records each manager broadcast as the
 * action's last word, or, for ERROR, its STATUS extra. The tests then compare that ordered list
 * with an expected one. launch and await pump the host until a given word has been recorded, and
 * rows lays the list out and reads its row titles. Tests that need a missing or stalling server
 * stop host.server and set it to null.
 */
package com.dorsalia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsalia.app.zrikaphone.stub.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist jobs on the launched screen, with the phone played by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * The manager's actions are built on this prefix: broadcasts as PREFIX + "broadcast." + word,
     * the cancel as PREFIX + "action.CANCEL".
     */
    private static final String PREFIX = "com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.";
    private static final String FILE = "Audio222052_playlist.json";
    /**
     * Row titles after a full expand: five tracks.
     */
    private static final List<String> EXPANDED =
            Arrays.asList("Intro", "Remote tone", "Live stream", "Second tone", "Third tone");
    /**
     * Order of a start with no usable saved file: the load fails, the links are expanded, the
     * result is saved.
     */
    private static final List<String> EXPANDS = Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    /** The manager's broadcasts: the action's last word, or an error's status. */
    private final List<String> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().withServer();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ERROR broadcasts are recorded by status, such as ERROR_EXPANDING or
                // CANCELLED_EXPANDING, so tests can tell failure kinds apart.
                broadcasts.add(action.endsWith("ERROR") ? intent.getStringExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.STATUS")
                        : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void firstStartExpandsAndSaves() throws Exception {
        // Waiting for PLAYLIST_SAVED means both the rows and the saved file are complete.
        Audio222052 activity = launch("PLAYLIST_SAVED").get();
        assertEquals(EXPANDS, broadcasts);
        assertEquals(EXPANDED, rows(activity));
        assertEquals(5, savedJson(activity).getJSONArray("items").length());
    }

    @Test
    public void nextStartLoadsTheSavedFile() {
        // The first start saves the file; the second start must load it instead of expanding,
        // giving LOADED then SAVED.
        launchAndClose();
        Audio222052 activity = launch("PLAYLIST_SAVED").get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void savedFileOlderThanADayIsExpandedAgain() throws Exception {
        Audio222052 first = launchAndClose();
        JSONObject saved = savedJson(first);
        // 25 hours back in milliseconds, past one day, so the next start treats the file as stale.
        saved.put("savedAt", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(first.getFileStreamPath(FILE).toPath(), saved.toString().getBytes("UTF-8"));
        Audio222052 activity = launch("PLAYLIST_SAVED").get();
        assertEquals(EXPANDS, broadcasts);
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void savedFileThatIsNoPlaylistIsExpandedAgain() throws Exception {
        // "items" is a number instead of an array, so the load must end in PLAYLIST_NOT_LOADED.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"items\": 3}".getBytes("UTF-8"));
        // A load that no screen hears must not read as still running, or the next start waits for it
        host.app.startService(Audio222052_PlaylistManager.createLoadIntent(host.app, FILE));
        await("PLAYLIST_NOT_LOADED");
        // Cleared so that only the launch's broadcasts are compared.
        broadcasts.clear();
        Audio222052 activity = launch("PLAYLIST_SAVED").get();
        assertEquals(EXPANDS, broadcasts);
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void refreshExpandsAgainAnimatingUntilTheResult() {
        Audio222052 activity = launch("PLAYLIST_SAVED").get();
        broadcasts.clear();
        // The refresh item has no action view while idle; selecting it puts a ProgressBar there
        // until the result, then it is null again.
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertNull(refresh.getActionView());
        // Nothing has been played, so going to the current track only shows a toast.
        assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track)));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentOrChosenTrack() {
        Audio222052 activity = launch("PLAYLIST_SAVED").get();
        // Lays the list out so its children exist before the click.
        rows(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Clicking the first row makes it current; the rows, laid out again, show it bold and the
        // others plain.
        list.getChildAt(0).performClick();
        host.pump();
        rows(activity);
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) list.getChildAt(0)).getTypeface());
        assertEquals(Typeface.DEFAULT, ((TextView) list.getChildAt(1)).getTypeface());
        // With no row chosen, share sends only the current track's title.
        assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.share)));
        assertEquals("Listening to Intro", sentText(activity));

        // A long click opens the row's context dialog; its Share entry sends that row's title and
        // its URL.
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); ++i) {
            if ("Share".equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        assertEquals("Listening to Remote tone http://localhost:18230/files/remote.wav", sentText(activity));
    }

    @Test
    public void cancelDuringAnExpandReportsCancelledExpanding() throws Exception {
        host.server.stop();
        host.server = null;
        // A bare socket on the server's port takes the m3u request and answers only when the test
        // decides.
        try (ServerSocket stall = new ServerSocket()) {
            // Stands in for the server, holding the m3u request until CANCEL
            stall.setReuseAddress(true);
            // accept gives up after 20000 ms instead of hanging the test.
            stall.setSoTimeout(20000);
            stall.bind(new InetSocketAddress("localhost", 18230));
            Audio222052 activity = launch(null).get();
            // The expand must be under way, with the refresh spinner shown, before the request is
            // taken.
            host.pumpUntil(() -> Audio222052_PlaylistManager.isExpanding(activity));
            MenuItem refresh = menu(activity).findItem(R.id.refresh);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            try (Socket request = stall.accept()) {
                // Cancel is sent while the request is still unanswered.
                activity.startService(new Intent(PREFIX + "action.CANCEL", null, activity, Audio222052_PlaylistManager.class));
                host.pump();
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
                // Reads the request headers up to the blank line that ends them.
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = request.getOutputStream();
                // An empty 200 reply with Connection: close lets the pending read finish; the
                // manager must still report CANCELLED_EXPANDING.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                out.flush();
                await("CANCELLED_EXPANDING");
            }
            // The load fails first, since no saved file exists, then the cancel; the list stays
            // empty and the spinner is gone.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "CANCELLED_EXPANDING"), broadcasts);
            assertNull(refresh.getActionView());
            assertTrue(rows(activity).isEmpty());
        }
    }

    @Test
    public void unreadablePlaylistLinkFailsTheExpand() {
        // With nothing listening on the port the link cannot be read, so the expand ends in
        // ERROR_EXPANDING with an empty list.
        host.server.stop();
        host.server = null;
        Audio222052 activity = launch("ERROR_EXPANDING").get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR_EXPANDING"), broadcasts);
        assertTrue(rows(activity).isEmpty());
        assertNull(menu(activity).findItem(R.id.refresh).getActionView());
    }

    @Test
    @Config(shadows = NoPlaylistLinks.class)
    public void fixedPlaylistShowsStraightFromTheArrays() {
        Audio222052 activity = launch(null).get();
        assertTrue(broadcasts.isEmpty());
        assertEquals(Arrays.asList("Intro", "Remote tone", "Live stream", "More tracks"), rows(activity));
        assertNull(menu(activity).findItem(R.id.refresh));
    }

    @Test
    public void plsLinkIsReplacedByItsTracks() throws Exception {
        // A pls file in a temp folder, served by a new ContentServer on the same port.
        File folder = Files.createTempDirectory("pls").toFile();
        Files.write(new File(folder, "radio.pls").toPath(), ("[playlist]\nFile1=live\nTitle1=Radio\nLength1=-1\n"
                + "File2=http://localhost:18230/files/second.wav\nNumberOfEntries=2\n").getBytes("UTF-8"));
        host.server.stop();
        host.server = ContentServer.start(18230, folder);
        // Expander is used directly, without the screen or the manager. The first entry, relative
        // and with length -1, becomes a live stream under the pls file's folder and keeps its
        // title; the second, with no title, is named after its file and is downloadable.
        Playlist playlist = new Playlist.Expander(host.app, "id", "title").expand(new String[]{"http://localhost:18230/files/radio.pls"},
                new String[]{"Radio"}, new String[]{""}, new String[]{"PLAYLIST"}).build();
        assertEquals(2, playlist.size());
        assertEquals("http://localhost:18230/files/live", playlist.getItem(0).uri);
        assertEquals("Radio", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).trackType.isLiveStream());
        assertEquals("second.wav", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isDownloadable());
    }

    /**
     * Shipped track types without the PLAYLIST link.
     */
    @Implements(Resources.class)
    public static class NoPlaylistLinks extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // The @Direct reflector calls the real Resources method, so the shadow does not call
            // itself.
            String[] values = reflector(ResourcesReflector.class, real).getStringArray(id);
            return (id == R.array.Audio222052_track_types) ? new String[]{"FILE", "FILE", "LIVE_STREAM", "FILE"} : values;
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    /**
     * Launches the screen and waits for the manager's broadcast, if one is given.
     */
    private ActivityController<Audio222052> launch(String until) {
        ActivityController<Audio222052> controller = host.launch(new Intent(host.app, Audio222052.class));
        if (until != null) {
            await(until);
        }
        return controller;
    }

    /**
     * Passes as soon as the word is anywhere in the list, so earlier broadcasts must be cleared if
     * only newer ones should count.
     */
    private void await(String broadcast) {
        host.pumpUntil(() -> broadcasts.contains(broadcast));
    }

    /**
     * First start, then leaving the screen, which saves the playlist again.
     */
    private Audio222052 launchAndClose() {
        // Broadcasts are cleared after each wait, so the caller sees only what follows; the
        // returned activity still serves for its file-stream paths.
        ActivityController<Audio222052> first = launch("PLAYLIST_SAVED");
        broadcasts.clear();
        first.pause().stop().destroy();
        await("PLAYLIST_SAVED");
        broadcasts.clear();
        return first.get();
    }

    private static JSONObject savedJson(Context context) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(FILE).toPath()), "UTF-8"));
    }

    /**
     * The titles of the list's rows, once laid out.
     */
    private static List<String> rows(Audio222052 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exact 480 by 2000 specs make the RecyclerView bind and lay out rows; only the rows that
        // fit are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static android.view.Menu menu(Audio222052 activity) {
        // Runs main-looper work due within 100 ms so the toolbar menu reflects the latest state
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String sentText(Audio222052 activity) {
        // Share starts an activity; the next started one must be ACTION_SEND, and its EXTRA_TEXT
        // is returned.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
