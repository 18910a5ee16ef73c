/*
 * Plays one playlist with a single MediaPlayer that is rebuilt for every track. onStartCommand
 * turns actions into play, pause, stop, previous and next; PLAY for a playlist the service does
 * not hold yet waits until the playlist manager hands it over through the static instance. Each
 * track is prepared asynchronously and starts when ready, and completion moves to the next track.
 * Every state change is copied onto the playlist and broadcast locally, along with track, title,
 * position and error events.
 */
package com.dorsalia.app.zrikaphone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: an asset under the playlist's folder, a
 * downloaded copy from the audio cache, or else the remote uri streamed. Clients bind for its
 * state and start it with the actions below (START only starts it); it reports through local
 * broadcasts.
 */
public class AudioService extends Service {

    /**
     * isPrepared counts only Playing and Paused; while Preparing the player may not be queried.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.dorsalia.app.zrikaphone.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dorsalia.app.zrikaphone.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dorsalia.app.zrikaphone.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dorsalia.app.zrikaphone.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dorsalia.app.zrikaphone.audio.action.NEXT";
    /**
     * Extra keys and broadcast actions are built by appending a name, for example EXTRA +
     * "TRACK_INDEX".
     */
    private static final String EXTRA = "com.dorsalia.app.zrikaphone.extra.";
    private static final String BROADCAST = "com.dorsalia.app.zrikaphone.broadcast.";

    /**
     * The running instance, for the static hand-over calls from the playlist manager.
     */
    private static AudioService instance;

    int retryCount;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while a remote uri is played without a cached copy.
     */
    private boolean streaming;
    /**
     * A PLAY for a playlist not held yet waits here until that playlist is handed over, unless a
     * client clears autoStart first.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 means no index was requested; play then stops, since the playlist has no item at -1 for
     * it to play.
     */
    private int pendingIndex = -1;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called from the manager's worker thread, so the service is reached on the main thread.
     */
    private static void handOver(final Playlist loaded) {
        // The post runs on the main thread, where the service's fields are otherwise changed, so
        // the check and the play cannot interleave with a command.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the pending request is taken, and only while
                // autoStart is still set. A playlist that loads late for an older request is
                // ignored.
                if (service != null && service.autoStart && loaded != null
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoStart = false;
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    // The pending index is used as given; play stops when the playlist has no item
                    // at that index.
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have registered itself, and it must not be cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing is ignored, so the track still starts once it is prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // The player is released before the service stops itself.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                // A negative index from previous leaves playback as it is.
                if (index >= 0) {
                    play(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                advance(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // After the process is killed the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY of the track already loaded resumes it; without a valid index the playlist's current
     * track (or the first) plays.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // For example, PLAY with id "b" while playlist "a" is held records "b" and the index,
        // sends the load intent, and returns without playing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoStart = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load cannot be started, the request is dropped, and a later hand-over
                    // will not start playback.
                    autoStart = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index 7 in a three-track playlist whose current index is 1 plays track
            // 1; with no valid current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track is not prepared again: paused playback resumes, and playing or preparing
        // playback is left alone.
        if (isPrepared() && currentItem != null && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // The current index is set before the broadcasts, so receivers that read the playlist
        // already see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(State.Preparing);
        send(event("TRACK_CHANGED"));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The track starts as soon as it is prepared; there is no separate step that waits
                // for a start command.
                mp.start();
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // next(AUTOMATIC) lets the playlist apply its repeat and shuffle rules; -1 ends
                // playback.
                advance((playlist != null) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and skip to the next track.
                return true;
            }
        });
        streaming = false;
        try {
            // An asset is tried first, then a downloaded copy, then the uri itself.
            String cachedPath = AudioCacheService.getDownloadedPath(item.uri);
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable cached file or a rejected uri all end here, in the
            // same way as a playback error.
            fail();
        }
    }

    /**
     * Plays the track the playlist moved to, or stops at the end (-1).
     */
    private void advance(int index) {
        if (index >= 0) {
            play(index);
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * The track could not be played: playback stops and the error names the track.
     */
    private void fail() {
        // The title is read before stopping, while the failed track is still the current one.
        String title = getNowPlayingText();
        stop();
        send(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state for readers that hold the playlist but not
            // the service.
            playlist.playerState = newState;
        }
        send(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private Intent event(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    int getCurrentPosition() {
        // -1 when nothing is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A duration of zero or less is reported as -1, so callers have a single value for
        // "unknown".
        return (duration > 0) ? duration : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            // The broadcast reports the requested position right away; the seek itself finishes
            // later.
            player.seekTo(millis);
            send(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    /**
     * The current track's title, or its uri when it has none; empty without a track.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // For example, an untitled item with the uri "a.mp3" shows "a.mp3".
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes report their defaults, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        // Bound clients get the action strings here to build the service intents they send back.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
