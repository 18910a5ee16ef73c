/*
 * Checks the track info dialog opened from a row's context menu: tags of an asset and a remote
 * file, the live stream's server status, an unreadable status page, an unreadable file, and
 * cancelling the fetch. Each test launches the activity with the content server up, selects the
 * info entry through item(), and pumps the host until a dialog or toast appears. Tags come from
 * ShadowMediaMetadataRetriever, keyed by data source, so they are registered before the info is
 * asked for.
 */
package com.dorsalia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Audio222052 activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().withServer();
        activity = launch(host);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Waits until the adapter is set and holds at least four rows, so the rows 0 to 2 the tests
     * use exist; SetRingtoneTest launches through here too.
     */
    static Audio222052 launch(AppHost host) {
        Audio222052 activity = host.launch(new Intent(host.app, Audio222052.class)).get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() >= 4);
        return activity;
    }

    /** Opens a row's context menu and finds the entry of the group. */
    static MenuItem item(Audio222052 activity, int row, int group) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A tall exact size lays out enough rows; findViewHolderForAdapterPosition gives null for
        // a row not laid out, and the next call would then throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu lets the row fill the menu as a long press would; the first item in
        // the wanted group is returned, and a missing group fails the test.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return item;
            }
        }
        throw new AssertionError("no group " + group + " on row " + row);
    }

    /**
     * Selects the info entry, group 6, and pumps until a showing dialog has title_text, which
     * tells the info dialog from the progress dialog shown first; the dismissed dialog is returned
     * so its views can be read.
     */
    private Dialog showInfo(int row) {
        activity.onContextItemSelected(item(activity, row, 6));
        host.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, a phone on every show
        activity.removeDialog(2);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as empty, so the assertions need no separate visibility check.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static void tags(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() {
        // The asset is read from its open descriptor, which stands here for intro.wav
        DataSource.setFileDescriptorTransform((fd, offset) -> "intro.wav");
        // Keys must equal the data source the retriever is given: the transformed name for the
        // asset and the full URL for the remote file.
        tags("intro.wav", "The Zrikas", "First Steps", "2019");
        tags("http://localhost:18230/files/remote.wav", "Remote Band", "Far Away", "2021");

        Dialog dialog = showInfo(0);
        assertEquals("The Zrikas|First Steps|2019", text(dialog, R.id.artist_text) + "|"
                + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.year_text));
        dialog = showInfo(1);
        assertEquals("Remote Band|Far Away|2021", text(dialog, R.id.artist_text) + "|"
                + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        host.server.setStreamTitle("Morning show");
        host.server.setBitrate(128);
        host.server.setMaxListeners(50);
        // One open listener, read once so its request has been counted, makes the page report 1
        // listener, 1 unique and peak 1, beside the max of 50 and bitrate of 128 set above.
        try (InputStream listener = new URL("http://localhost:18230/live").openStream()) {
            listener.read();
            Dialog dialog = showInfo(2);
            assertTrue(text(dialog, R.id.title_text).endsWith("\n\nMorning show"));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 50\n"
                    + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void badStatusPageShowsBasicInfoAndIsNotAskedAgain() {
        host.server.setBadStatusPage(true);
        Dialog dialog = showInfo(2);
        String title = activity.getResources().getStringArray(R.array.Audio222052_track_titles)[2];
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));

        // Now readable, but the stream is not asked again
        host.server.setBadStatusPage(false);
        dialog = showInfo(2);
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileThatCannotBeReadIsReported() {
        // Keyed by the data source of the URL, so only the remote file fails to read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:18230/files/remote.wav"),
                new IllegalArgumentException("unreadable"));
        activity.onContextItemSelected(item(activity, 1, 6));
        host.pumpUntil(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        // Only the progress dialog was shown
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // The fetch is held until the dialog is cancelled
        List<Runnable> fetches = new ArrayList<>();
        // Tasks are queued in the list instead of run, so the fetch cannot finish before the
        // cancel.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        activity.onContextItemSelected(item(activity, 1, 6));
        TrackInfoTask task = activity.currentTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.pump();
        // The held fetch runs only after cancelling; the task must still finish as cancelled, and
        // no other dialog may replace the progress one.
        fetches.forEach(Runnable::run);
        host.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
