/*
 * Shows a playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. The playlist is either built
 * from four parallel resource arrays or loaded and expanded by Audio222052_PlaylistManager. That
 * service's local broadcasts reach PlaylistManagerReceiver and are merged with the list the player
 * service holds. onStart binds both services and registers three receivers. onStop undoes this,
 * saves an expandable playlist and cancels LoadCacheTask, which reconciles cache entries with disk
 * files and player state. Track context menu actions lead to ringtone setting, downloads,
 * transport commands or an info dialog.
 */
package com.dorsalia.app.zrikaphone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control bar buttons and as the track click and context menu
 * listener that AudioListAdapter receives in refreshPlaylistView, so all three kinds of input land
 * in methods of this class.
 */
public class Audio222052 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Last toolbar color other than -1 received by onToolbarSwatchReady, applied as the music
     * control bar background.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is not found.
     * refreshPlaybackUi and AudioServiceReceiver compare it with the no_track string to decide
     * whether a title may be replaced. It survives recreation through the "StatusText" key.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the return value of bindService in onStart, so a failed bind leaves it false and
     * the next onStart tries again. The connection callback sets it true, and
     * onServiceDisconnected and onStop clear it. onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the task started by startCacheTask and stays set after the task finishes, which limits
     * the check to one run per start. onStop cancels it and sets it to null so the next start can
     * run a new one.
     */
    private LoadCacheTask cacheTask;

    /**
     * Inflated in onCreateDialog(2) and reused while the managed dialog is kept between shows.
     * onPrepareDialog, updateTrackInfoViews and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info text. It is written to the saved state only while the dialog is
     * showing, and onPrepareDialog(2) applies it when a description is shown. showTrackInfo and
     * prepareTrackInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections, filled by fillTrackInfo or by the fetch callbacks.
     * onPrepareDialog(2) hides the heading, rule and text of any section whose string is null or
     * empty. All six values are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched behind progress dialog 3. It is non-null from the context
     * menu choice until the result arrives or the fetch is cancelled. It is saved as
     * "GettingTrackInfo", so a recreated activity sees the request and starts the fetch again when
     * the dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Fetch task started by onPrepareDialog(3). It is cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo and
     * prepareTrackInfo once a result is in.
     */
    TrackInfoTask currentTask;
    /**
     * Uri compared by hasNewBadHtml before a live stream's info is fetched; it is kept across
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Audio222052_PlaylistManager rather than from the fixed
     * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected and refreshPlaylistView to find both a playlist
     * and a service plays track 0 and clears it; onCreate starts it as false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh entry, set in onCreateOptionsMenu only when refreshNeeded holds.
     * startRefreshAnimation and stopRefreshAnimation need it to swap the progress spinner in or
     * out.
     */
    private MenuItem refreshItem;
    /**
     * True when an animation was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner then. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu entry is kept; set together with playlistExpandable in onCreate and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is on screen. showTrackInfo sets it, and the dialog's OK button
     * or a cancel clears it. It also makes onCreate load the playlist with a zero age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheController cacheController;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 when no
     * entry matches. ActivityTitles.get uses it for the share text fallback.
     */
    int activityIndex = -1;

    /**
     * Ringtone request state carried across the confirm dialogs, the system settings screen and
     * the permission callback: the type 1 to 3 and the track index. -1 in both means no request is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Single Toast reused by showToast and created on first use, so each new message replaces the
     * text of the same toast object.
     */
    private Toast toast = null;
    /**
     * Starting tint for the control bar; onCreate calls applyThemeColors, which overwrites both
     * values before the indicators are first drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * playerBound is true between onServiceConnected and unbinding. bindRequested marks a bind
     * already asked for, from onStart or playTrack, so onStart does not bind a second time before
     * the connection arrives. onStop clears both.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; showOptionsShare decides whether the toolbar share entry
     * stays.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showOptionsShare = true;
    /**
     * Visibility the blinker gives the current time on its next run; each run flips it, so the
     * time shows on every other run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. showTrackInfo and the info fetch paths use it to reach the dialogs from
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * uses it once, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the
     * service's and runs any pending auto play. It also brings the play controls, the blinking
     * time and the shuffle and repeat indicators up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's LocalBinder, whose reference may yield null; each later use
            // checks audioService for null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            playerBound = true;
            refreshPlaybackUi();
            // A paused service on this list makes the current time blink, so a pause that began
            // while the activity was unbound looks the same as one reported by a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startProgressBlink();
            }
            // Three outcomes. If the service holds a list with the same items, the activity adopts
            // the service's instance so both share one current index and shuffle order. If it
            // holds a different non-empty list, both keep their own and the service plays on. If
            // its list is null or empty, it takes the activity's list. For example, a reloaded
            // list of 12 items matching the service's 12 items is replaced by the service's
            // object.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.hasSameItems(audioServicePlaylist)) {
                        // Use the service's playlist
                        playlist = audioServicePlaylist;
                        // Wherever the activity hands over or adopts a playlist it also zeroes
                        // retryCount. Here auto-start is also set to false before the auto play
                        // fields below decide whether to play.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Give the activity's playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // so refreshPlaylistView does not play the same request again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are read from the preferences, not from the service, so they show the
            // stored choice even if the service's list uses other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null.
            playerBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It points the service at the shared cache file, starts a
     * one-time merge of this activity's older cache file, and then runs the cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // Switch the service to this activity's cache file
            // If the service has a map open under another non-empty filename, that map is saved
            // and closed first so its entries are written out before this file is opened.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            // Merge the obsolete cache file into the current one
            // The older per-activity cache file is merged into the shared one once. This is
            // skipped when it was already merged, or when it is the file currently open, which
            // would merge a file into itself. The loader is asked to merge the file and then
            // delete it.
            if ("Audio222052_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio222052_cache.dat")
                    && !"Audio222052_cache.dat".equals(audioCacheService.currentFile)) {
                // The merge request is started from the cache service's own context with the older
                // file name and the merge-and-delete flag.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.dorsalia.app.zrikaphone.extra.FILENAME", "Audio222052_cache.dat");
                intent.putExtra("com.dorsalia.app.zrikaphone.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Runs here because startCacheTask needs the cache service. If the playlist is not
            // loaded yet, the call does nothing and refreshPlaylistView starts the task later.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The controller reference is dropped together with the binding.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Blinker for the current time during a pause. startProgressBlink posts its task after
     * intervalMillis, and stopProgressUpdates removes it and makes the time visible again.
     */
    private RepeatingTask progressBlinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar poller. Each run shows the service position and posts itself again 1000 ms later
     * only while the service reports playing, so polling ends by itself after a pause or stop.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from getCurrentPosition is shown as "0:00" in the time
                    // label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, followed by the non-empty album,
     * artist and details in that order inside parentheses, and a remote item adds its uri. For
     * example, title "Song", no album, artist "Band" and details "Live" give "Song (Band, Live)".
     * Without a title the uri stands alone, and a null item leaves the text empty. The result
     * always goes through listening_to.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String description = item.details;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDescription = (description != null && description.length() > 0);
                // details, not description, feeds this text; fillTrackInfo uses item.description
                // for the info dialog.
                if (hasAlbum || hasArtist || hasDescription) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasDescription) {
                            msg += ", " + description;
                        }
                    }
                    else if (hasArtist) {
                        msg += artist;
                        if (hasDescription) {
                            msg += ", " + description;
                        }
                    }
                    else if (hasDescription) {
                        msg += description;
                    }
                    msg += ")";
                }
                else { // No metadata here
                    msg = title;
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * The type is 1 (ringtone), 2 (notification) or 3 (alarm), and it maps to the RingtoneManager
     * types for startSetRingtone below. The type also serves as the permission request code, so
     * onRequestPermissionsResult must handle the same 1 to 3. The pending fields carry the track
     * index to that callback and are reset to -1 on decline, cancel or completion.
     */
    private void requestRingtonePermission(int type, int index) {
        // Stored before any prompt, because the dialog button and onRequestPermissionsResult read
        // the type and index from these fields rather than from arguments.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system reports that a rationale is due.
            // OK then requests with pendingRingtoneType as the request code, while Cancel, back or
            // an outside touch clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio222052.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The method returns with the fields still set. The grant or refusal arrives in
            // onRequestPermissionsResult under request code type, which starts the ringtone job or
            // gives up, and clears the fields.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // With the permission already granted, the type maps straight to a RingtoneManager type. A
        // type other than 1 to 3 does nothing here, and the pending fields are cleared either way.
        switch (type) {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds.
     * onCreate passes 0 while an info dialog is showing or being fetched, and 24 * 60 * 60 * 1000
     * = 86,400,000 otherwise; onRestart passes 86,400,000. The outcome returns as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.LOAD", null,
                this, Audio222052_PlaylistManager.class);
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio222052_playlist.json");
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the dialog strings from a stream result. The check compares by reference against the
     * object TrackResult.empty() returns; a null result also takes the playlist-only path.
     */
    private void fillTrackInfo(AudioItem pendingItem, TrackResult trackResult) {
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String n = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line: title "Song"
            // with stream title "Live set" gives "Song", two line separators, then "Live set".
            trackInfoTitle = trackResult.getStreamTitle().length() > 0
                    ? pendingItem.title + n + n + trackResult.getStreamTitle()
                    : pendingItem.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // bitrate. Any non-zero online value counts as online.
            trackInfoShoutcast = getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n +
                    getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + n +
                    getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + n +
                    getString(R.string.metadata_max_listeners, trackResult.maxListeners) + n +
                    getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            // No stream info, use basic info from the playlist
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied on both paths, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = pendingItem.description;
    }

    /**
     * Ends a fetch by showing the result. The request fields are cleared at once, so a state save
     * no longer records a pending fetch. The dialog work is posted to the handler: progress dialog
     * 3 is discarded, the strings are filled, the scroll offset is reset, and dialog 2 is shown,
     * which calls onPrepareDialog(2) with the new values.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackResult trackResult) {
        currentTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(pendingItem, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Called by the fetch callbacks once the info fields are set: the fetch is over, so a state
     * save must not queue it again, and the new text starts at the top.
     */
    void prepareTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is reused: onPrepareDialog(2) scrolls only when there is a description, so
     * the previous item's scroll offset is cleared here.
     */
    void updateTrackInfoViews() {
        View scrollview = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollview != null) {
            scrollview.scrollTo(0, 0);
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor; any other mode also resets the icon drawable
     * and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and the "PLAYLIST_MODE" preference,
     * then toasts msg if it is non-empty. Turning shuffle on reshuffles the activity's list first
     * so its new order can be copied. Turning it off only changes the mode and leaves each
     * shuffleOrder as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service's playlist
                boolean shuffled = false;
                // The copy is taken when the service's list is empty or has exactly as many items
                // as the order has entries. With a 10-entry order, a 10-item service list gets the
                // copy and a 12-item one gets its own shuffle.
                if (playlist != null &&
                        playlist != null &&
                        playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        // A new ArrayList, so a later reshuffle of either list does not change the
                        // other's order.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // getShuffleMode reads this key, so the stored value rather than the playlist field is
        // what the shuffle toggle and the menu check marks use.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in inactiveColor. ONE_TRACK swaps in the
     * repeat-one icon, and ALL_TRACKS keeps the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same flow as setShuffleMode for the repeat mode, but the service is told through
     * setRepeatMode rather than by editing its playlist. The "REPEAT_MODE" preference written
     * below is what getRepeatMode returns, and it drives the next step of the repeat button cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Update player before saving state
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update indicator
        updateRepeatIndicator(repeatMode);
        // Save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Confirm dialog shared by both permission flows. Both buttons go to clickListener, which
     * tells them apart by BUTTON_POSITIVE, and back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button, handled by the same click listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the
     * service's list has the same items as this one, so a service playing another playlist still
     * shows play here. Views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the cache entry's file name to a path through the cache service and checks that the
     * file exists. A null service or a null or empty name counts as not cached. LoadCacheTask
     * calls it on its worker thread.
     */
    private boolean isCachedOnDisk(String cachedFile) {
        return audioCacheService != null &&
                cachedFile != null &&
                cachedFile.length() > 0 &&
                new File(audioCacheService.getFilePath(cachedFile)).exists();
    }

    /**
     * Runs LoadCacheTask once per start, as soon as both the cache service and the playlist are
     * there.
     */
    private void startCacheTask() {
        // Needs both the cache service and a playlist, whichever arrives last; the cache
        // connection and refreshPlaylistView both call this.
        if (cacheTask == null && audioCacheService != null && playlist != null) {
            cacheTask = new LoadCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, including every non-null uri while
     * lastBadHtml is null; a null uri gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Step for devices that need the write settings grant. The confirm dialog leads to the system
     * screen for this package, started with request code 50. onActivityResult then checks the
     * grant again and, if it is given, continues with requestRingtonePermission using the stored
     * type and index.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorsalia.app.zrikaphone"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping what it is playing, and does
     * nothing without a service or a loaded list. If the service holds no list, the loaded one is
     * given to it at once. If the service's list has other items, the method returns and the
     * service keeps its own list.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // Sync is skipped when the service already holds the activity's playlist, either
                // as the same instance or field by field.
                boolean skipSync = servicePlaylist == playlist;
                if (!skipSync && playlist != null) {
                    skipSync = ObjectUtils.equal(servicePlaylist.type, playlist.type) &&
                            ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
                            ObjectUtils.equal(servicePlaylist.controllerClassName, playlist.controllerClassName) &&
                            ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
                            ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                            ObjectUtils.equal(servicePlaylist.title, playlist.title) &&
                            ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                            ObjectUtils.equal(servicePlaylist.sourceUrl, playlist.sourceUrl) &&
                            ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
                            ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                }
                if (!skipSync) {
                    if (!servicePlaylist.hasSameItems(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used if it points at the item the service
                    // reports as current. Otherwise the item is searched in the loaded list by
                    // equality, then by a case-insensitive uri match. For example, a service on
                    // "a.mp3" at index 4 of its list, with "A.MP3" at index 2 of the loaded list,
                    // gives 2.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Locate the service's current track in the loaded playlist
                    if (currentTrack == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        currentTrack = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = (loadedPlaylist.items != null &&
                                    serviceItem != null) ?
                                    loadedPlaylist.items.indexOf(serviceItem) : -1;
                            if (currentTrack == -1) {
                                String uri = serviceItem.uri;
                                if (loadedPlaylist.items != null &&
                                        uri != null) {
                                    for (int i = 0, n = loadedPlaylist.items.size(); i < n; ++i) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A result of -1, or an index outside the loaded list, leaves the loaded
                    // list's own current index.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's state is copied into the list; savePlaybackState stores this
                // value.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the reused toast gets the text and is shown
     * again.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
        } else {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the control bar tints. With playerColor -1 the active color is the toolbar theme's
     * primary text color, and it stays unchanged if the theme attribute resolves to 0; any other
     * value is used as given. The inactive color is the theme's secondary text color, computed
     * with activeColor passed in, or activeColor itself without a theme. Shuffle and repeat get
     * the inactive tint here, and their indicator methods tint them active.
     */
    private void applyThemeColors(int playerColor) {
        if (playerColor == -1) {
            int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = playerColor;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The type is one of the RingtoneManager types that getTypeLabel accepts. Any other value
     * throws there once an error toast needs the label. The checks run in order: storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones only, a phone-capable
     * device.
     */
    private void startSetRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed on devices without a phone; only the ringtone
        // type needs one.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The job runs in SetRingtoneService with the item, its playlist folder and the
        // RingtoneManager type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
        // SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dorsalia.app.zrikaphone.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dorsalia.app.zrikaphone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dorsalia.app.zrikaphone.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTimeText(String msg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The item is read from the
     * adapter's playlist, so a missing adapter, a null item or a missing service sends nothing,
     * though the activity's index still moves. When the service is not bound, the play intent is
     * also used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorsalia.app.zrikaphone.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // replace it with the service's now playing text.
            titleView = null;
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    /**
     * Returns "audio_event", the lowercase activity type with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Anything else throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores the text before touching the view, so statusText is right even when the view is
     * missing. The view is looked up once and cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the manager service. An empty
     * playlist with this list's id, the stored modes and this class as controller is first set as
     * the manager's current playlist. The EXPAND intent then names the four arrays and the file to
     * save after expanding. The spinner runs until PLAYLIST_EXPANDED or an expansion error stops
     * it.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio222052_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio222052/playlist_699690_408968_222052";
        expander.type = Playlist.SourceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.controllerClassName = getClass().getName(); // Controlling class of this playlist
        Audio222052_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio222052_track_files);
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio222052_track_titles);
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio222052_track_descriptions);
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio222052_track_types);
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio222052_playlist.json");
        loadIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and applies any auto play. The adapter is created once and
     * afterwards only given the new list. The scroll position comes from the activity's own
     * preferences, where savePlaybackState keeps it, not from the shared file of getPrefs.
     */
    private void refreshPlaylistView() {
        startCacheTask();
        if (recyclerView == null) {
            return;
        }
        // Draw loaded playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start play if necessary
        if (playlist != null &&
                audioService != null) {
            // Auto play starts only when the service is stopped, or paused on a list with other
            // items. A service paused on this same list, or playing anything, is left alone, and
            // the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameItems(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending track or autoPlayFirst there is nothing to play, so the method
                // ends here.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.hasSameItems(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; it is separate from
     * getPreferences, which keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorsalia.app.zrikaphone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is read with OFF as the default, and valueOf throws IllegalArgumentException
     * for a name that is not a constant. The playlist, service and OFF fallbacks apply only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Get repeat mode from the playlist
            if (playlist != null) {
                return playlist.repeatMode;
            }
            // No playlist, return service player's mode
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Get shuffle mode from playlist
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            // No playlist, return service player's mode
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the list position and the playlist's player state and current index in the activity's
     * preferences. A list with no row fully visible stores 0, and refreshPlaylistView scrolls back
     * to "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Compares items only, so it is true while the service holds this list even when paused or
     * stopped; a null service or playlist gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.hasSameItems(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules a phone out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts animating the refresh Action (menu icon in the Toolbar),
     * or remembers to do so once <i>refreshItem</i> is available.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            // The spinner is in place, so the deferred request flag is cleared.
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops animating the refresh Action (menu icon in the Toolbar),
     * if <i>refreshItem</i> is not null.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressActive = false;
    }

    /**
     * Syncs the seek bar, times, title and play and pause buttons with the service. The seek bar
     * is looked up each time because onStop clears it. With the service on this list the bar is
     * enabled, and once the player is prepared its maximum becomes the duration and the position
     * and both times are shown. Otherwise every control is reset, the blinking stops and the list
     * is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                String time;
                // Before the player is prepared, only the progress is reset; duration and position
                // are not asked for.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status is set, or the
                    // status is no_track, so an error message set by a broadcast stays.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // Polling starts here only while playing, and progressRunnable keeps itself
                    // going from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. A user drag seeks the service only while it
                // holds this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // This playlist is not playing
            seekBar.setEnabled(false);
            // Reached when the service is missing or holds another list.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressUpdates();
            // Redrawn so rows drop any playing marks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the current playlist on the manager class, then asks the service to save it to the same
     * file startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.SAVE", null,
                this, Audio222052_PlaylistManager.class);
        saveIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio222052_playlist.json");
        Audio222052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The running flag prevents a second post while one is pending; the first blink comes after
     * intervalMillis.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.intervalMillis);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * Acts only when the time view has been found, and leaves the time visible so a stop in
     * mid-blink does not hide it.
     */
    void stopProgressUpdates() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.handler.removeCallbacks(progressBlinker.task);
            progressBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected reads back. Group 6 is info, 1 to 3 ringtone,
     * notification and alarm, and 4 share. Groups 11, 12, 13 and 19 are download actions for
     * downloadable non-stream items, and 16 to 18 are pause, stop and restart for the service's
     * current track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone-capable device; startSetRingtone checks this again.
        if (showRingtone && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        // Pause, stop and restart for the row of the track the player is on
        if (audioService != null && playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            menu.add(16, index, 0, R.string.pause);
            menu.add(17, index, 0, R.string.stop);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio222052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen started by requestWriteSettingsPermission. The
     * result code is not read; the grant itself is checked again. Every result is still passed to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Result of WRITE SETTINGS screen
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else { // WRITE SETTINGS permission denied
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist. Pause and stop reach only a bound service, and the shuffle and
     * repeat indicators change the stored modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorsalia.app.zrikaphone.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorsalia.app.zrikaphone.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // The service moves when it holds this list. Otherwise only the activity's current
            // index moves, and the redraw shows the new position without playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches the per-track menu built by onCreateTrackContextMenu: the item id is the track
     * index and the group id the action. An item id of -1 and unknown groups go to the superclass.
     * Each known group returns true, even when a check ends it without action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Set file as ringtone
                if (!showRingtone) {
                    break;
                }
                // The grant chain runs settings first, storage second. For example, a notification
                // sound on a device that needs the settings grant goes to the settings screen,
                // then onActivityResult(50), then requestRingtonePermission(2, index). It
                // continues with the storage request under code 2, then onRequestPermissionsResult
                // and startSetRingtone(index, TYPE_NOTIFICATION).
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                // Set file as notification sound
                if (!showNotification) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                // Set file as alarm sound
                if (!showAlarm) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                // Share
                if (!showShare) {
                }
                else {
                    // Shares describeItem text as plain text, or the activity title through
                    // listening_to when that text is empty. A missing playlist or item toasts an
                    // error and shares nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0) { // No track description
                                msg = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Show track info
                if (playlist == null) {
                    break;
                }
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem == null) {
                    break;
                }
                // Showing dialog 3 runs onPrepareDialog(3), which starts the fetch for
                // pendingItem.
                pendingItem = infoItem;
                showDialog(3);
                break;
            case 11:
                // Download the track and play it when done
                if (playlist == null) {
                    break;
                }
                AudioItem playItem = playlist.getItem(index);
                if (playItem == null || !playItem.isDownloadable() || playItem.trackType.isLiveStream()) {
                    break;
                }
                // Download then play: a PendingIntent for the player's PLAY action goes to the
                // cache service with the download request. Each PendingIntent gets its own
                // RequestCodes.next value, so it is not merged with an earlier one for the same
                // component.
                int requestCode = RequestCodes.next();
                String label = playItem.title;
                Intent playIntent = new Intent("com.dorsalia.app.zrikaphone.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dorsalia.app.zrikaphone.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dorsalia.app.zrikaphone.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.dorsalia.app.zrikaphone.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.dorsalia.app.zrikaphone.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio222052_PlaylistManager.getActionPrefix());
                if (label != null && !label.isEmpty()) {
                    playIntent.putExtra("com.dorsalia.app.zrikaphone.extra.TITLE", label);
                }
                // The play intent carries the track index, the playlist id, the manager's action
                // prefix, the title when present, and a service PendingIntent that loads this
                // activity's saved playlist file.
                Intent loadIntent = Audio222052_PlaylistManager.createLoadIntent(this, "Audio222052_playlist.json");
                playIntent.putExtra("com.dorsalia.app.zrikaphone.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                    // it with the uri, AUTOPLAY true and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(playItem.uri, false, true, pendingIntent);
                    } else {
                        // Start the audio cache service with a download request
                        Intent cacheServiceIntent = new Intent("com.dorsalia.app.zrikaphone.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.dorsalia.app.zrikaphone.extra.FROM_URI", playItem.uri);
                        cacheServiceIntent.putExtra("com.dorsalia.app.zrikaphone.extra.AUTOPLAY", true);
                        cacheServiceIntent.putExtra("com.dorsalia.app.zrikaphone.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheServiceIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            case 12:
                // Download track for future playback
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.trackType.isLiveStream()) {
                    break;
                }
                // Plain download: downloadIfNew on a bound service, or a DOWNLOAD intent with
                // AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadIfNew(downloadItem.uri);
                } else {
                    // Start the audio cache service with a download request
                    Intent cacheServiceIntent = new Intent("com.dorsalia.app.zrikaphone.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.dorsalia.app.zrikaphone.extra.FROM_URI", downloadItem.uri);
                    cacheServiceIntent.putExtra("com.dorsalia.app.zrikaphone.extra.AUTOPLAY", false);
                    startService(cacheServiceIntent);
                }
                break;
            case 13: {
                // Cancel a queued or running download
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem cancelItem = playlist.getItem(index);
                if (cancelItem == null) {
                    break;
                }
                String uri = cancelItem.uri;
                // Only a QUEUED or DOWNLOADING entry gets a cancel request; any other state, a
                // missing map or an empty uri does nothing. The request goes to FileDownloader
                // with the uri, the current time and the cache file name.
                if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                    CacheItem.State state = audioCacheService.cacheMap.getState(uri);
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.dorsalia.app.zrikaphone.FileDownloader.action.CANCEL",
                                null, audioCacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.dorsalia.app.zrikaphone.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.dorsalia.app.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.dorsalia.app.zrikaphone.extra.AUDIO_CACHE_FILENAME",
                                audioCacheService.currentFile);
                        audioCacheService.startService(cancelIntent);
                    }
                }
                break;
            }
            // Groups 14 and 15 play the track; onCreateTrackContextMenu does not add them.
            case 14:
            case 15:
                // Track short or long click: play track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause if this is the track being played by the player service
                if (audioService == null || playlist == null) {
                    break;
                }
                // Rechecked because the service may have moved to another list or track since the
                // menu opened.
                boolean playingThisTrack = playlist.hasSameItems(audioService.getPlaylist());
                if (!playingThisTrack || !playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case 17:
                // Stop if this is the track being played by the player service
                if (audioService == null || playlist == null) {
                    break;
                }
                playingThisTrack = playlist.hasSameItems(audioService.getPlaylist());
                if (!playingThisTrack || !playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case 18:
                // Restart if this is the track being played by the player service
                // Otherwise, only reset the seek position for this track
                if (audioService == null || playlist == null) {
                    break;
                }
                playingThisTrack = playlist.hasSameItems(audioService.getPlaylist());
                // Marks that the track was restarted or its stored position cleared, which
                // triggers a redraw. With no cache service and the track not playing, nothing
                // changes.
                boolean hadPosition = false;
                if (playingThisTrack && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                    }
                    hadPosition = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        hadPosition = true;
                    }
                }
                if (hadPosition) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (playlist == null) {
                    break;
                }
                AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem == null) {
                    break;
                }
                // Deletion goes to the bound cache service or, without one, starts it with a
                // DELETE intent for the uri.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(deleteItem.uri);
                } else {
                    Intent cacheServiceIntent = new Intent("com.dorsalia.app.zrikaphone.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.dorsalia.app.zrikaphone.extra.FROM_URI", deleteItem.uri);
                    startService(cacheServiceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in this order: control bar from its stub, button listeners, the list,
     * activityIndex, restored state, the auto play extra, the playlist, and last the theme colors.
     * An expandable playlist arrives later through PlaylistManagerReceiver; a fixed one is built
     * and shown here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio222052_activity_title);
        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id from its own root
            // element.
            stub.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get the index of this Activity in the parent classes array
        if (activityIndex == -1) {
            // Entries are class names relative to the package: an entry X matches when
            // getPackageName() + "." + X equals this class's name.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            for (int i = 0, n = classNames.length; i < n; ++i) {
                if (thisClassName.equals(packageName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // Restore state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item marks a fetch cut off by recreation. onPrepareDialog(3)
            // restarts it when the managed dialog is shown again, and for an expandable list it
            // makes the load below use age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // While the manager is loading or expanding, no new request is sent. On a fresh start the
        // flags come from Playlist.isExpandable, and a running expansion gets the spinner.
        if (!Audio222052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Zero age while an info dialog is showing or being fetched, otherwise one day in
                // milliseconds.
                refreshNeeded = true;
                // Start the playlist loader service
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Fixed playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Fixed list built from four parallel resource arrays (files, titles, descriptions
                // and track types) with this playlist id and the stored modes.
                expander.playlistId = "Audio222052/playlist_699690_408968_222052";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio222052_track_files),
                        res.getStringArray(R.array.Audio222052_track_titles),
                        res.getStringArray(R.array.Audio222052_track_descriptions),
                        res.getStringArray(R.array.Audio222052_track_types));
                expander.type = Playlist.SourceType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.controllerClassName = getClass().getName(); // Controlling class of this playlist
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio222052_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Apply default theme color until the toolbar swatch is ready
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, built with its inflated view, and 3 is the
     * indeterminate progress dialog for a fetch. Both OK and cancel on dialog 2 clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch with interruption
                        // and discards dialog 3, so the next request gets a new one. With no task
                        // running, the cancel only dismisses it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share entry pinned in the toolbar with its icon when showOptionsShare holds. The
     * refresh entry is kept only when refreshNeeded is set, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!showOptionsShare) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Toolbar actions. The repeat entries apply only with a playlist. Share uses the service's now
     * playing text and remote uri when the player is prepared, else describeItem for the
     * playlist's current track if there is one, else the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, since expanding replaces the list and
                // refreshPlaylistView scrolls back to the saved row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Player not running current playlist
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) { // No description from the service or the playlist
                    msg = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Entries left unhandled are passed to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on each pause so a later refreshPlaylistView can scroll back.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the reused dialogs before each show. For dialog 2, each of the five sections is shown
     * only when its string is non-empty, and the title falls back to track_has_no_title. For
     * dialog 3, the fetch for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Show artist field if not empty
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Show album field if not empty
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Show year field if not empty
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Show shoutcast field if not empty
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Show description field if not empty
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The restore is posted so it runs after the new text is laid out.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams go to the stream-info task when hasNewBadHtml allows; otherwise the
            // dialog shows playlist-only info. Other tracks are read from the bundled asset or
            // from the uri, and an asset that fails to open falls back to basic info posted to the
            // handler.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the request and shows the basic info with
                    // the empty result.
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoCallback(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackTagsCallback(this, item);
                if (item.isAsset()) {
                    // Read the info from the bundled asset
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(item.getAssetPath(playlist.folder))});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The fetch ended before it started, so the request is cleared and the
                        // basic info is posted instead.
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowBasicTrackInfo(this, item));
                        }
                    }
                    return;
                }

                UrlInfoTask task = new UrlInfoTask(listener, new ShowTrackInfoError(this));
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after the fetch finished before recreation, the
            // empty progress dialog is removed in a later message rather than while it is being
            // prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries from the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marking current playlist shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenu = shuffleSubmenu.findItem(shuffleMenuId);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }
        // Marking current playlist repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenu = repeatSubmenu.findItem(repeatModeId);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestRingtonePermission. An empty
     * grantResults array means the request was interrupted. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackIndex still holds the index from requestRingtonePermission, since the
        // request code carries only the type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list is reloaded on return from stop. Status EXPANDED leads to a new
     * expansion and SAVED to a load with a one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio222052_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and fetch state and the menu flags. The scroll offset is read from the
     * live view only while the dialog shows; otherwise the key is left out and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save a pending track info request so it can be continued
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback mode, binds the player once per start, binds the cache service and
     * registers the three local receivers. It then shows the controls as not playing until the
     * connection refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Bind to the audio service
        if (!playerBound && !bindRequested) {
            // The bind intent uses the START action with PLAYER_TYPE 0, the same type the play
            // paths send.
            bindRequested = true;
            Intent intent = new Intent("com.dorsalia.app.zrikaphone.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dorsalia.app.zrikaphone.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!cacheBound) {
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create the receivers
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, so a second onStart without an onStop does not
            // register twice.
            IntentFilter filter = new IntentFilter("com.dorsalia.app.zrikaphone.broadcast.STATE_CHANGED");
            filter.addAction("com.dorsalia.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorsalia.app.zrikaphone.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorsalia.app.zrikaphone.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorsalia.app.zrikaphone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalia.app.zrikaphone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorsalia.app.zrikaphone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Tears down what onStart set up, after saving an expandable playlist unless the manager is
     * already saving or expanding. The cache task is cancelled so the next start runs a new check,
     * the cached title view and seek bar are dropped, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio222052_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel music cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. The player color goes to
     * applyThemeColors either way, where -1 picks the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int playerColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Apply theme color as needed
        applyThemeColors(playerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorsalia.app.zrikaphone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorsalia.app.zrikaphone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager service's results. LOADED and EXPANDED both install the new list with
     * the stored modes, merge it into the service and redraw. LOADED also saves the list and
     * refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncPlayer = false;
                // syncPlayer is decided before playlist is replaced. It is true when the service
                // has no list, or when its list has the same items as the activity's previous one,
                // so a service playing another playlist is not switched.
                if (audioService != null) {
                    // Has the service or activity changed playlists ?
                    syncPlayer = (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameItems(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio222052_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences override the modes saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    // Draw loaded playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save playlist
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayer = false;
                if (audioService != null) {
                    // Has the service or activity changed playlists ?
                    syncPlayer = (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameItems(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio222052_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    // Draw loaded playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Use loaded playlist
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            // Only a failed or cancelled expansion stops the refresh animation.
                            // Save and load errors leave the UI as it is.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows player broadcasts for this activity's playlist and ignores them while the service
     * holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to the playlist shown by this activity
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dorsalia.app.zrikaphone.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorsalia.app.zrikaphone.extra.STATE");
                // Preparing shows the new title and the pause button and resets the position.
                // Stopped resets the display and blanks a real title. Playing refreshes
                // everything, which also restarts polling. Paused shows play and starts the time
                // blinking.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                // Redraw the list to show play status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorsalia.app.zrikaphone.broadcast.POSITION_CHANGED".equals(action)) {
                // Position in the same units as the seek bar maximum, 0 when the extra is missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dorsalia.app.zrikaphone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.dorsalia.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.dorsalia.app.zrikaphone.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A new text that arrives while the player is
                // stopped and a real title is shown blanks the title, as the Stopped case does.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
            } else if ("com.dorsalia.app.zrikaphone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorsalia.app.zrikaphone.broadcast.ERROR".equals(action)) {
                // A player error message takes the title line. refreshPlaybackUi keeps it until
                // playTrack or onStop drops the cached view or the status is no_track again.
                String message = intent.getStringExtra("com.dorsalia.app.zrikaphone.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Checks each cache entry of the playlist against the disk and the player. Entries marked
     * downloaded lose the flag when storage is unreadable or the file is gone. Entries in
     * DOWNLOADED state without the flag get it back if the file exists, otherwise state NONE. With
     * a player, queued downloads restart when connected and stale PLAYING or STREAMING marks
     * become STOPPED.
     */
    final class LoadCacheTask extends AsyncTask {

        /**
         * Set by startCacheTask before execute; the worker thread reads the activity's fields
         * through it.
         */
        Audio222052 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist activityPlaylist = activity.playlist;
            boolean hasChanges = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Check availability of files on disk
                String state = Environment.getExternalStorageState();
                // Read-only storage is enough to listen to cached files.
                boolean canListenToCache = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean canDownload = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.hasSameItems(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another list, currentItem is only a placeholder,
                        // because every check that uses isCurrentTrack also requires
                        // playlistPlaying.
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Uris are compared after normalizeUri and without regard to case.
                            boolean isCurrentTrack =
                                (currentItem != null && item.uri != null && currentItem.uri != null) ?
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)) :
                                false;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!canListenToCache || !activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (canListenToCache && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.State.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.State itemState = cacheItem.state;
                                // A QUEUED entry is restarted only with a connection and only for
                                // downloadable non-stream items; the restart does not count as a
                                // change for the redraw.
                                if (canDownload && itemState == CacheItem.State.QUEUED) {
                                    // Restart the queued download
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNew(item.uri);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING ||
                                        itemState == CacheItem.State.STREAMING)
                                        && (!playlistPlaying || !isCurrentTrack)) {
                                    // For example, track 1 still marked PLAYING while the service
                                    // plays track 3 of this list becomes STOPPED.
                                    activity.audioCacheService.updateStatus(uri, CacheItem.State.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service; a service that is neither playing nor paused leaves its
                            // mark as it is.
                            if (playlistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.State.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.State.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else { // No player service
                    // Without a player, only the disk checks run.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!canListenToCache || !activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (canListenToCache && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.State.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the check; the list is redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                // Redraw list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
