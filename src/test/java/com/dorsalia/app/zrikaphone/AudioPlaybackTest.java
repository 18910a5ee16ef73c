/*
 * Tests Audio222052 and AudioService together. setUp registers a duration and preparation delay
 * with ShadowMediaPlayer for every source the playlist plays, and records each MediaPlayer
 * created. Each test launches the screen, waits for the five-track playlist, and then acts through
 * rows, buttons, menu items or the seek bar. It checks service state, view text, visibility and
 * saved preferences. Every action helper pumps AppHost afterwards so that services and main-looper
 * work have run before the asserts.
 */
package com.dorsalia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback driven from the launched screen, with the phone played by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * The server AppHost starts listens on port 18230.
     */
    private static final String FILES = "http://localhost:18230/files/";

    /**
     * In creation order, so tests can count players and reach one player's shadow.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AppHost host;
    private AudioService service;
    private ActivityController<Audio222052> controller;
    private Audio222052 activity;

    /**
     * The media each track gives, as a phone's player would report it (the asset, opened by file
     * descriptor, is the only one without a uri).
     */
    @Before
    public void setUp() throws Exception {
        // Every file descriptor maps to the key "intro.wav", so the asset matches the media info
        // on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "intro.wav");
        // MediaInfo takes a duration and a preparation delay in milliseconds: 3000 gives the
        // "0:03" total, and 0 prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro.wav"), new MediaInfo(3000, 0));
        // 65000 ms gives the "1:05" total and the seek bar's maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "remote.wav"), new MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18230/live"), new MediaInfo(65000, 0));
        // The 2000 ms tracks let idleFor(2000) play one to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "second.wav"), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "third.wav"), new MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = new AppHost().withServer();
        // The instance AppHost created in its constructor, which the screen binds to.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Its receivers would otherwise hear the next test's service
        controller.pause().stop().destroy();
        host.shutdown();
    }

    /**
     * Launches the screen and waits for its playlist, expanded from the resource arrays.
     */
    private void launch(Intent intent) {
        controller = host.launch(intent);
        activity = controller.get();
        // Expansion runs in the background, so the size is polled.
        host.pumpUntil(() -> service.getPlaylist() != null && service.getPlaylist().size() == 5);
    }

    private void run() {
        host.pump();
    }

    private void idleFor(int millis) {
        // Advances the paused main looper's clock so that delayed posts come due, then delivers
        // what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private void tapRow(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out the list makes it bind view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String pref(String key) {
        // Repeat and playlist modes are stored here under their enum names.
        return activity.getSharedPreferences("com.dorsalia.app.zrikaphone.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void playPauseAndStop() {
        launch(new Intent());
        tapRow(0);
        assertEquals("Intro", text(R.id.track_title));
        // Three seconds of audio, so the total shows "0:03" and the start shows "0:00".
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
        int pausedAt = service.getCurrentPosition();
        idleFor(500);
        // The current time is hidden while paused, once 500 ms have passed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying() && shows(R.id.pause));
        // Resumed where it paused: the 500 ms paused are not counted
        assertTrue(service.getCurrentPosition() - pausedAt < 500);
        assertTrue(shows(R.id.time_current));
        // Resuming keeps the same player, so only one has been created.
        assertEquals(1, players.size());

        menu(R.id.stop);
        assertTrue(service.isStopped() && shows(R.id.play) && !shows(R.id.pause));
        // Stopping clears the title and resets the time.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        launch(new Intent());
        // Index 4 in the five-track playlist.
        int last = service.getPlaylist().size() - 1;
        assertEquals("Third tone", service.getPlaylist().getItem(last).title);
        tapRow(last);
        // In the default mode, next on the last track stops playback.
        click(R.id.next);
        assertTrue(service.isStopped() && shows(R.id.play));

        // One tap on the repeat indicator sets ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tapRow(last);
        // Two seconds let the track end and start again.
        idleFor(2000);
        assertTrue(service.isPlaying());
        assertEquals(last, service.getPlaylist().getCurrentIndex());
        // The count of 3 shows that each start created its own player: the two taps and the repeat
        // after the track ended.
        assertEquals(3, players.size());
        click(R.id.next);
        // ONE_TRACK only repeats on completion; next on the last track still stops.
        assertTrue(service.isStopped());

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        tapRow(last);
        // ALL_TRACKS wraps next from the last track to index 0.
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Intro", text(R.id.track_title));
    }

    @Test
    public void shuffleModePlaysInShuffleOrder() {
        launch(new Intent());
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView play = activity.findViewById(R.id.play);
        // The shuffle indicator is tinted like the play button only when shuffle is on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        Playlist playlist = service.getPlaylist();
        // The playlist's shuffle order covers every track once.
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(playlist.size(), order.size());
        // Starts at the first position of the shuffle order, so next must move to the second.
        tapRow(order.get(0));
        click(R.id.next);
        assertEquals((int) order.get(1), playlist.getCurrentIndex());
        assertEquals(playlist.getItem(order.get(1)).title, text(R.id.track_title));

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(new Intent());
        tapRow(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; 61000 ms shows as
        // "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        run();
        assertEquals("1:01", text(R.id.time_current));
        idleFor(1000);
        // One second of playback after the seek gives 62000.
        assertEquals(62000, service.getCurrentPosition());
        assertTrue(seekBar.getProgress() > 61000);
        // The label and the seek bar agree after the progress update.
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The extra starts track 1, the remote stream, without a tap.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void trackThatFailsToPrepareShowsItsError() {
        // Replaces setUp's info for second.wav with a delay of -1, which keeps preparation from
        // finishing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "second.wav"), new MediaInfo(2000, -1));
        launch(new Intent());
        // Row 3 is "Second tone", whose preparation never completes.
        tapRow(3);
        assertTrue(service.getState() == AudioService.State.Preparing);
        // The only player created so far reports an I/O error.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        run();
        assertTrue(service.isStopped() && shows(R.id.play));
        assertEquals("Unable to play Second tone", text(R.id.track_title));
    }

    /**
     * A play request for the playlist that the first start is still building plays once the
     * manager has expanded it.
     */
    @Test
    public void playRequestDuringTheFirstExpandPlaysFromTheExpandedPlaylist() {
        // Queued before the screen exists. The launch pump delivers it while the first start is
        // still expanding the playlist.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.dorsalia.app.zrikaphone.extra.TRACK_INDEX", 1)
                .putExtra("com.dorsalia.app.zrikaphone.extra.PLAYLIST_ID", "Audio222052/playlist_699690_408968_222052"));
        launch(new Intent());
        host.pumpUntil(service::isPlaying);
        assertEquals("Remote tone", service.getNowPlayingText());
    }

    /**
     * A play request (as a finished download sends it) reaching a fresh service, which holds no
     * playlist, loads the saved one through its load intent and then plays.
     */
    @Test
    public void playRequestForAPlaylistNotHeldLoadsItFirst() {
        launch(new Intent());
        // The playlist must be saved before the service goes, so that the load intent finds it.
        host.pumpUntil(() -> Audio222052_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        controller.pause().stop();
        // Destroyed directly, without reap. service() then builds a new instance and re-registers
        // its bind intents.
        host.services.remove(AudioService.class).onDestroy();
        AudioService fresh = host.service(AudioService.class);

        String extra = "com.dorsalia.app.zrikaphone.extra.";
        Intent load = Audio222052_PlaylistManager.createLoadIntent(host.app, "Audio222052_playlist.json");
        host.app.startService(new Intent(fresh.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", "Audio222052/playlist_699690_408968_222052")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.pumpUntil(fresh::isPlaying);
        assertEquals("Remote tone", fresh.getNowPlayingText());
        // The track index from the request survives the load.
        assertEquals(1, fresh.getPlaylist().getCurrentIndex());
    }
}
