/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a RecyclerView, and passes play,
 * pause, stop, skip, seek and repeat/shuffle changes to a bound AudioService through intents and
 * direct calls. Loading, expanding and saving the playlist happen in Audio457215_PlaylistManager,
 * which reports back through local broadcasts; those results replace the `playlist` field and are
 * handed to the service when it is playing the same tracks. Service broadcasts update the title,
 * seek bar, play/pause buttons and the blinking time text. The service binding and all three
 * receivers are set up in onStart and removed in onStop, so every use of `audioService` checks for
 * null first. Repeat and shuffle modes live in a shared preferences file, and every reader goes
 * through getRepeatMode and getShuffleMode. A track's context menu sets ringtones through a
 * two-step permission flow, downloads or deletes cached copies, and opens a track-info dialog that
 * background tasks fill in.
 */
package com.vellelor.westlifefullalbum;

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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen. Shows the playlist and the playback controls and works
 * together with {@link AudioService}, which does the playback in the background.
 */
public class Audio457215 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog/removeDialog calls. onCreateDialog and onPrepareDialog
     * switch on them: the load id shows a spinner while the info is gathered, and the info id
     * shows the finished result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen and matched in
     * onActivityResult. It must stay apart from the permission request codes 1, 2 and 3, which
     * stand for ringtone, notification and alarm.
     */
    private static final int ALLOW_WRITE_REQUEST_CODE = 50;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Passed as the maximum age when the saved
     * playlist file is loaded.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * These three keys go into the activity's own getPreferences(0) through savePlaybackState.
     * Only KEY_LIST_INDEX is read back, by refreshPlaylistAdapter, to scroll the list to where it
     * was.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * From here on the keys go into the instance-state Bundle in onSaveInstanceState and are read
     * back in onCreate, so the track-info dialog, the title and the refresh spinner survive a
     * rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ITEM = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Replaced in every onStart by PodcastPreferences.getPlayerType, so STREAM only holds before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receives playback broadcasts from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the view updates below need no
            // posting.
            String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist matches this screen's
            // playlist. Another playlist playing in the service therefore cannot change this
            // screen's title, progress or buttons.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state arrives as an enum name. Enum.valueOf throws on an unknown name and on a
            // missing (null) extra, so the service must always send a valid PlaybackState name.
            if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");

                intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Preparing shows the new title and the pause button before the audio starts,
                    // and sets progress and time to zero, so the previous track's position does
                    // not linger.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, but updatePlayPauseButtons also
                        // ANDs it with isPlayingCurrentPlaylist.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows play. It blanks the title unless the
                    // title is already the "no track" text, so that placeholder stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // statusText is the last title written by setTrackTitle, so this compares
                        // what is on screen without reading the view.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing runs refreshControls, which re-reads duration and position, sets the
                    // seek listener and starts the one-second progressUpdater loop.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the current-time text blink through BlinkTimer until a later
                    // state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Playlist rows show state, so every state change redraws the list. playlistView
                // is used without a null check and is assumed to be set in onCreate.
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time text to the sent position. A
                // missing extra reads as 0, and nothing happens while progressBar is null, for
                // example after onStop.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the "no track" placeholder. A real text is
                // blanked when the service is stopped and a real title is already on screen, which
                // matches the Stopped handling above.
                String text = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; broadcasts without a message are ignored.
                String errorMessage = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Non-null only while registered: onStart creates and registers it, and onStop unregisters it
     * and sets it back to null, so a repeated onStart does not register twice.
     */
    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Same register-in-onStart, clear-in-onStop lifecycle as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist and keep the user's saved repeat and shuffle modes. NOT_LOADED falls back to
     * expanding from resources. An expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be worked out before `playlist` is replaced below. It is false with no
                // service, true when the service has no playlist yet, and true when the service
                // holds the same tracks as the old playlist.
                boolean playingCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences, not from the loaded playlist, so a saved file
                // cannot override the user's current repeat and shuffle choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static field rather than the intent. A
                // null means it has nothing to hand over, and the broadcast is then ignored.
                Playlist newPlaylist = Audio457215_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries over the service's current index and state if the service holds the
                    // same tracks, and gives the new instance to the service.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // Writes the loaded playlist back through the manager with the merged modes.
                    savePlaylist();

                    // When true, audioService is non-null (see the calculation above). The service
                    // gets the new instance and restarts from position 0.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, for example the file is missing or older than the
                // maximum age, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as LOADED, but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean playingCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio457215_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion finishes.
                stopRefreshing();
            } else if ("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name as well. Only ERROR_EXPANDING changes the UI, by
                // stopping the spinner that expandPlaylist started.
                String strStatus = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set in onCreate. onStart and onStop use it to register and unregister the local receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the view was missing. Other methods
     * compare it with the "no track" string, and it is saved in the Bundle.
     */
    private String statusText;

    /**
     * progressBar is set to null in onStop and looked up again in refreshControls and
     * resetProgress. The null also ends the progressUpdater loop.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onServiceConnected and set to null only in onDestroy. onServiceDisconnected clears
     * serviceBound but keeps this reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * bindRequested stops onStart and playTrack from binding again while a bind is pending. Both
     * flags are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Runs once the AudioService binding is made. It refreshes the controls, matches up the two
     * playlists, then starts any auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is expected to be a LocalBinder whose serviceRef points at the
            // AudioService; any other binder type makes the casts throw.
            audioService = (AudioService) ((LocalBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. If the service has a non-empty playlist with the same tracks, this
            // screen adopts the service's instance so both share one current index. If the service
            // is empty, it gets this screen's playlist. If the tracks differ, both stay as they
            // are.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's playlist if it holds the same tracks
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's instance keeps the highlighted row in step with the
                        // track really playing.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service playlist gets this screen's playlist, with autoResume off
                    // and position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An AutoPlayTrack index from the launch intent takes priority over pendingStart.
                // Both are cleared, so the playback starts only once even if the service
                // reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingStart = false;
                } else if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService. It picks the shared cache file and merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            // selectCache runs before mergeAndDeleteCache, so entries from the per-screen file are
            // merged into the shared file just selected.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio457215_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops any listener still waiting on the cache once the service goes away.
            pendingLoader = null;
        }
    };

    /**
     * One Toast is reused, so quick mode toggles replace the message instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Inflated in onCreateDialog. The trackInfo* strings below are the dialog's contents; they are
     * filled by fillTrackInfo and saved in the Bundle so the dialog can be rebuilt after a
     * rotation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The track whose info is being fetched and the task doing it. Both are cleared when the
     * result arrives, when the loading dialog is cancelled and in onDestroy. A non-null
     * pendingItem in the saved state makes onCreate treat the dialog as being restored.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The URL whose stream page last could not be used; hasNewHtml skips fetching it again. It is
     * volatile, so a value stored from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expanding by the manager. It decides between loading
     * and building in onCreate, re-expansion in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. It is
     * cleared by onCreate and after it has been used.
     */
    private boolean pendingStart;
    private boolean retainingInstance;

    /**
     * refreshNeeded keeps the refresh menu item. refreshSpinning records a spin that was asked for
     * before the menu existed, and onCreateOptionsMenu starts it.
     */
    private boolean refreshNeeded;
    private boolean refreshSpinning;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Switches for the context-menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareOptionEnabled = true;

    /**
     * The app-name resource id from AppStrings, used in the default share text. -1 means not yet
     * looked up; onCreate fills it.
     */
    int defaultAccent = -1;
    private int toolbarColor;
    /**
     * Starting tint until applyThemeColors works out the theme colors. updateShuffleIcon and
     * updateRepeatIcon tint with these fields, so they must run after applyThemeColors to get
     * theme colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * The ringtone request waiting on a permission. pendingRequestCode is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingPermissionType holds the track index. -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    private Playlist playlist;
    private AudioCacheListener pendingLoader;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible, which makes the paused
     * time blink. Nothing happens until the view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. Background track-info results rely on this.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent to play once ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Moves the seek bar and time text once a second. It posts itself again only while the service
     * is playing and progressBar is set, so pausing, stopping or onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {

                // Move progress bar and time indicator
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet. The bar is set to that value and the
                // text to 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);

                    String progressText = formatTime(position);
                    setCurrentTimeText(progressText);
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Keep updating every second while playing
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. This named file holds REPEAT_MODE and PLAYLIST_MODE and is
     * read and written only through the mode helpers below.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", 0);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum.valueOf returns a value or throws,
     * never null, so the playlist and service fallbacks run only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(str);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(str);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime write-settings grant, so writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * PHONE_TYPE_NONE means a device without voice telephony, so the ringtone option is hidden or
     * refused. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A muted color of -1 means the palette found none, and the control bar keeps its background.
     * The vibrant color goes on to applyThemeColors, which also treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing here, rather than whatever AndromoActivity does
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is kept
     * in refreshSpinning so onCreateOptionsMenu can start it once the menu is built.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if shown and always clears the pending flag, so a later menu build
     * does not start it again.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, no older than maxAgeMS. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver.
     */
    private void schedulePlaylistLoad(long maxAgeMS) {
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.action.LOAD", null, this, Audio457215_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457215_playlist.json");
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Builds a playlist with the current modes and this class as owner, and stores it in the
     * manager's static slot before the service starts. It then sends the four track resource
     * arrays to expand. The result arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        // Start playlist expansion in the PlaylistManager service
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457215_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio457215/playlist_884254_495624_457215";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio457215_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays are meant to be read together by the manager; only their resource ids go
        // in the intent.
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457215_track_files);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457215_track_titles);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457215_track_descriptions);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457215_track_types);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457215_playlist.json");
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Runs after returning from the write-settings screen. If the grant was given, the waiting
     * request goes on to the storage-permission step. If not, the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ALLOW_WRITE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With -1 the primary color comes from the toolbar theme's style; primaryColor is left
     * unchanged if the theme attribute does not resolve. The secondary (inactive) color is derived
     * from the primary and tints the shuffle and repeat icons; every other control uses the
     * primary.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                vibrantColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resID));
                primaryColor = vibrantColor;
            }
        } else {
            primaryColor = vibrantColor;
        }
        // Secondary defaults to primary, so a missing theme still gives a usable tint.
        secondaryColor = primaryColor;
        int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, resID), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Turns a RingtoneManager type into its display name for messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and telephony present for the ringtone type. Each failure shows its own toast. On success,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request before checking, because the dialog and system-permission callbacks need
     * the fields. If storage access is missing, it shows a rationale or asks directly with
     * requestCode 1 to 3. If access is granted, it sets the ringtone now and clears the pending
     * state.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first only when Android says an explanation should be
                // shown, typically after an earlier refusal.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, because this runs
                                // later from the dialog and the field still holds the code stored
                                // above.
                                ActivityCompat.requestPermissions(Audio457215.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 is ringtone, 2 is notification, 3 is
            // alarm. The same mapping appears in onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The grant result for request codes 1 to 3 uses the track index stored in
     * pendingPermissionType. Refusals and other codes also clear the pending state, so each
     * request is handled at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Stores the request, then on OK opens the system write-settings page for this package.
     * onActivityResult picks it up from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.vellelor.westlifefullalbum"));
                        startActivityForResult(intent, ALLOW_WRITE_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by `which`. Dismissing with back
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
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
     * Sets the local current index first. It needs both an adapter item and a service. The service
     * gets this playlist and a play intent with the index, and is bound if it is not bound yet.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter; if there is no adapter or no item, nothing is sent to
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view forces refreshControls to read the title again for the new
            // track.
            trackTitleView = null;

            // The same play intent is used to bind, so a first play both starts and connects the
            // service.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Play and pause send intents to the bound service. Prev and next go to the service only when
     * it plays this playlist; otherwise they just move the local selection. Shuffle and repeat
     * cycle through the stored modes.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While another playlist plays, prev only moves this screen's current index and
                // redraws, leaving the service alone.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev; next moves the index as a manual advance.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switches between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * These setters look the view up lazily and do nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so later comparisons and the
     * saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * False when there is no service or no playlist. Otherwise it compares tracks with
     * isSamePlaylist, not instances.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean bRet = (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
        return bRet;
    }

    /**
     * Creates the adapter once and after that swaps its playlist. It then scrolls to the saved
     * row. If both the playlist and the service exist, it handles a waiting auto-play or start.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457215);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row saved by savePlaybackState, defaulting to the top row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service this waits; onServiceConnected runs the same auto-play check later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. Paused on the same playlist, it does not
                // play. Playing anything, it does not play.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns without clearing pendingStart, which stays false anyway when nothing is
                // waiting.
                if (!pendingStart) {
                    return;
                }
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(0);
                }
            }
            pendingStart = false;
        }
    }

    // Keeps the service's playlist state when it holds the same tracks as the given playlist
    private void syncWithServicePlaylist(Playlist other) {
        // Does nothing without a service or playlist. Otherwise, unless the tracks differ, the
        // service ends up holding `other`.
        if (audioService != null && other != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Compares with the `playlist` field, which both callers have just set to `other`.
                // When the service already has an equal playlist, no index fix is needed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing different tracks keeps its own playlist untouched.
                    if (!servicePlaylist.isSamePlaylist(other)) {
                        return;
                    }
                    // Synchronize the currently playing track index
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. If not, that item is looked up in `other` by item and
                    // then by uri; no current item gives -1.
                    if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem localCurrentItem = audioService.getCurrentItem();
                        if (localCurrentItem != null) {
                            trackIndex = other.indexOf(localCurrentItem);
                            if (trackIndex == -1) {
                                trackIndex = other.indexOf(localCurrentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in `other` (-1) leaves its current index unchanged.
                    if (other.isValidIndex(trackIndex)) {
                        other.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so rows can show whether the current track
                // plays or is paused.
                other.playbackState = audioService.getState();
            }
            // Reached with a null service playlist too, so a fresh service gets `other`.
            audioService.setPlaylist(other);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes show the plain icon in the inactive color. SHUFFLE keeps the
     * current drawable and only tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one swaps in its own drawable; OFF and ALL share the plain repeat drawable and differ
     * only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist, then updates the service's playlist. The service's copy is
     * shuffled again only if it is a different instance. The mode is saved with commit, which
     * writes synchronously, so the next getShuffleMode sees it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist, areEqual is true, so the service's list gets the mode
                // but is not reshuffled.
                boolean areEqual = (playlist != null) ? p.isSameInstance(playlist) : true;
                if (!areEqual) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((userMsg != null) && (userMsg.length() > 0)) {
            showToast(userMsg);
        }
    }

    /**
     * The service, the local playlist, the icon and the preferences each get the new repeat mode;
     * a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((userMsg != null) && (userMsg.length() > 0)) {
            showToast(userMsg);
        }
    }

    /**
     * Negative indices, for example from a row with no position, are ignored.
     */
    @Override
    public void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The group id encodes the action and the item id encodes the track index;
     * onContextItemSelected reads both. Track info (group 6) is offered only when the item exists.
     * The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. -1 marks an item that does not
        // belong to this menu.
        final int trackIndex = item.getItemId();
        // -1 marks items that did not come from this menu, so they go to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are ringtone, notification and alarm, and also serve as permission request
        // codes. Write-settings access is sorted out first, then storage access, then the ringtone
        // is set.
        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Shares the track's text as plain text through ACTION_SEND. Without a playlist or
                // item only a toast is shown.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem thisItem = playlist.getItem(trackIndex);
                        if (thisItem != null) {
                            // buildListeningText always wraps its text in the listening_to format.
                            // The app-name fallback below applies only if that gives an empty
                            // string.
                            String listeningText = buildListeningText(thisItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppStrings.getAppName(this, defaultAccent));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
            // Stores the item and shows the loading dialog; onPrepareDialog sees pendingItem and
            // starts the right info task.
            case 6:
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        thisItem.type.isLiveStream();
                        pendingItem = thisItem;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
                break;
            // Downloads a cacheable, non-stream track and plays it when done. It builds a play
            // intent holding the playlist id, the manager prefix, the title, and a PendingIntent
            // that reloads the saved playlist. That intent is then given to the cache service,
            // either directly or by starting it with a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Android
                        // then keeps it apart from earlier ones whose intents match, instead of
                        // reusing them.
                        int notifyReqCode = IdGenerator.next();

                        Playlist thisPlaylist = playlist;
                        String title = thisItem.title;
                        Intent startPlayingIntent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null, this, AudioService.class);
                        startPlayingIntent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
                        startPlayingIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            startPlayingIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        startPlayingIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio457215_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            startPlayingIntent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", title);
                        }

                        // The playlist reload is sent as its own PendingIntent inside the play
                        // intent, so AudioService can rebuild the playlist after the activity is
                        // gone.
                        Intent loadPlaylistIntent = Audio457215_PlaylistManager.createLoadIntent(this, "Audio457215_playlist.json");
                        startPlayingIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingStartPlayingIntent = PendingIntent.getService(this, notifyReqCode, startPlayingIntent, 0);

                        if (pendingStartPlayingIntent != null) {
                            // When bound, the cache service is called directly. Otherwise a
                            // DOWNLOAD intent starts it with AUTOPLAY true and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(thisItem.uri, false, true, pendingStartPlayingIntent);
                            } else {
                                // Start the AudioCacheService in case it's not already running
                                Intent startDownloadingIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startDownloadingIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", thisItem.uri);
                                startDownloadingIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
                                startDownloadingIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", pendingStartPlayingIntent);
                                startService(startDownloadingIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same eligibility checks as group 11, with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(thisItem.uri);
                        } else {
                            // Start the AudioCacheService in case it's not already running
                            Intent startDownloadingIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startDownloadingIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", thisItem.uri);
                            startDownloadingIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                            startService(startDownloadingIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        cacheService.cancelDownload(thisItem.uri);
                    }
                }
                break;
            // Both groups play the track the same way a row tap does.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restarts a track. If it is playing it seeks to 0 and clears its saved progress. If
            // not, only the saved progress is cleared, which needs the cache service. Rows are
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through a bound service or by starting the cache
            // service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        // Remove location from cache
                        if (cacheService != null) {
                            cacheService.deleteItem(thisItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", thisItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, leaving out empty ones, and
     * appends the URL when the item has one. For example, title T, artist A, no album and year Y
     * give "T (A, Y)". An item with no title falls back to its uri.
     */
    private String buildListeningText(AudioItem item) {
        String bufferText = "";
        if (item != null) {
            String text = bufferText;
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                // Null and empty count as missing for all three fields.
                boolean hasArtist = !(((trackArtist == null) || (trackArtist.length() == 0)));
                boolean hasAlbum = !(((trackAlbum == null) || (trackAlbum.length() == 0)));
                boolean hasYear = (((trackYear != null) && (trackYear.length() > 0)));
                // The brackets appear only when at least one of artist, album or year is present;
                // a bare title stays unbracketed.
                if (hasArtist || hasAlbum || hasYear) {
                    text += trackName;
                    text += " (";
                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", ";
                            text += trackAlbum;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            text += trackAlbum;
                            if (hasYear) {
                                text += ", ";
                                text += trackYear;
                            }
                        } else {
                            if (hasYear) {
                                text += trackYear;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text += trackName;
                }
                // The URL is joined with a single space after the title part.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if ((item.uri != null && item.uri.length() > 0)) {
                text += item.uri;
            }
            bufferText = text;
        }
        // A null item still yields the listening_to sentence with an empty argument.
        String lines = getString(R.string.listening_to, bufferText);
        return lines;
    }

    /**
     * Initialize the Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate must run first. It calls the overridden setContentView, so the lookups
        // below find the views.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457215_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub filled with music_controls. If inflating gives nothing,
        // the stub is hidden so no empty space is left.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // Assumed present. Many methods call playlistView.getAdapter() without a null check.
        // setHasFixedSize assumes rows do not change the list's own size.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled once; later configuration changes recreate the activity, and it is looked up
        // again.
        if (defaultAccent == -1) {
            defaultAccent = AppStrings.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog fields, title, spinner state and expandability saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A track-info request that was still running counts as restoring, which changes the
            // playlist load age below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            // Writes the restored title straight to the view so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            final String KEY_AUTO_PLAY_ITEM = "AutoPlayTrack";
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_ITEM, -1);

            final String KEY_FROM_NOTIFICATION = "fromNotification";
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        // Any earlier start request is dropped; only autoPlayTrack can trigger playback from a
        // launch.
        pendingStart = false;

        // If the manager is not already busy, there are two paths. An expandable list loads the
        // saved file, no older than one day, or with a 0 age while track info is shown or being
        // restored. A non-expandable list is built here from the four resource arrays.
        if (!Audio457215_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457215_track_types, R.array.Audio457215_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                schedulePlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY : 0L);
            } else {
                // Builds the list straight from the arrays with the saved modes and shows it at
                // once; no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio457215/playlist_884254_495624_457215";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio457215_track_files, R.array.Audio457215_track_titles, R.array.Audio457215_track_descriptions, R.array.Audio457215_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist. Expandability is worked out only on a fresh start, because the saved state
            // already holds it.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio457215_track_types, R.array.Audio457215_track_files);
            }
            // Shows the spinner while an expansion started by an earlier instance is still
            // running.
            if (Audio457215_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means take the tint from the theme; onToolbarSwatchReady may later call this again
        // with a palette color.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task, so its result does not arrive at a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning from the background with an expandable list refreshes the ad. If the manager's
     * last status is EXPANDED, it expands again; if SAVED, it reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio457215_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saves whether the spinner should run and whether the refresh item should stay, so
        // onCreateOptionsMenu can rebuild them.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ITEM, refreshNeeded);

        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        final Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    protected void onStart() {
        // Runs on every visible start. It binds the service if no bind is active or pending,
        // registers the three receivers, then redraws the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Reconnect to the AudioService
        if (!serviceBound && !bindRequested) {
            // The START action with player type 0 goes in the bind intent; BIND_AUTO_CREATE
            // creates the service if needed.
            bindRequested = true;
            Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registering only when the field is null avoids double registration if onStart runs
        // without a matching onStop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so a
        // running write is not started again.
        if (playlistExpandable && !Audio457215_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops a running cache sync so it does not touch the activity after it stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound. Resetting both flags lets the next onStart bind again.
        if (serviceBound) {

            // Detach our existing connection
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views ends the progressUpdater loop and makes refreshControls and
        // setTrackTitle look them up again.
        trackTitleView = null;
        progressBar = null;

        // Also clears refreshSpinning, so the spinner is not started again after returning.
        stopRefreshing();
    }

    private void refreshControls() {

        // Looked up again each call because onStop clears it.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            // Active controls only when the service plays this screen's playlist. Otherwise
            // everything shows the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    progressBar.setMax(audioService.getDuration());

                    // The title is read from the service only when the view was not cached, or no
                    // real title is shown. An error message or stream text already on screen is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // Update the progress bar and time indicator
                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet, so the bar and text show zero.
                    if (position != -1) {
                        progressBar.setProgress(position);

                        String progressText = TimeFormatter.format(position);
                        setCurrentTimeText(progressText);
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows as 0:00.
                    int duration = audioService.getDuration();
                    String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);

                    // Keep updating every second while playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop; progressUpdater keeps posting itself while
                        // playing.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and only while
                // the service plays this playlist; the time text follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                });

                // Play/pause follows the service's actual playing state.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Used on Stopped; it looks the seek bar up if onStop cleared it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starting and stopping go through BlinkTimer; blinking is used only for the paused state.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only once the time view is known, and then forces the text visible so a blink cannot
     * leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Exactly one of play and pause is visible: pause while playing this screen's playlist,
        // play in every other case.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
     * startService. The reply arrives as PLAYLIST_SAVED or as an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.action.SAVE", null, this, Audio457215_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457215_playlist.json");
        Audio457215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row; -1 (none fully visible) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString(KEY_PLAYER_STATE, stateName);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt(KEY_CURRENT_TRACK, trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. The share item is always shown as an action with its icon, or
        // removed when sharing is off. The refresh item is kept only when the list can be
        // refreshed, and a spin asked for earlier starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only here. startRefreshing and stopRefreshing fall back to the
        // refreshSpinning flag while it is null.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * This method is called when the user selects an option from the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            // Shares the service's now-playing text plus its URL when it has a track. Otherwise
            // the text comes from this playlist's current item. If both give nothing, it shares
            // "listening to" with the app name.
            case R.id.share:
                {
                    String listeningText = "";

                    // The "no track" placeholder is not shared as a title.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, trackName);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.hasUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += item2.uri;
                        }

                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                listeningText = buildListeningText(playlist.getCurrentItem());
                            }
                        }
                    }

                    if (listeningText.length() == 0) {
                        listeningText = getString(R.string.listening_to, AppStrings.getAppName(this, defaultAccent));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    startActivity(intent);
                    done = true;
                }
                break;
            // Menu mode changes show no toast; the checked radio item shows the mode instead, see
            // onPrepareOptionsMenu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices are handled only with a playlist; otherwise the base class gets the
            // item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            // Sends stop whenever bound, whichever playlist is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent tempIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(tempIntent);
                }
                done = true;
                break;

            // Saves the scroll row first so refreshPlaylistAdapter can restore it after the
            // expanded playlist arrives.
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                }
                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;

            default:
                break;
        }

        // Items not handled above go to the base class.
        if (!done) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                done = true;
            }
        }

        return done;
    }

    /**
     Track Info functions
     */

    private boolean hasNewHtml(String url) {
        // True for a non-null URL other than the one that last failed, so a stream page that could
        // not be used is not fetched again.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks the file
     * under the cache service's item path.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Fills the dialog fields from the item and any stream metadata. With metadata, the song title
     * goes under the item title after two line separators. For example, item T and song S give
     * "T", a blank line, then "S". Artist, album and year are always cleared; the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metaData) {
        String metaDataPart;
        // TrackMetadata.empty() is compared by reference, so only that exact object counts as no
        // metadata.
        if (metaData != null && metaData != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metaData.getSongTitle().length() > 0) ?
                    (item.title + lineSeparator + lineSeparator + metaData.getSongTitle())
                    : item.title;
            // A status of 0 shows as offline; any other value shows as online.
            String metadataStatus = getString((metaData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            metaDataPart = metadataStatus +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackInfoTitle = item.title;
            metaDataPart = "";
        }
        // The stream metadata goes in the shoutcast section; an empty string hides it.
        trackInfoShoutcast = metaDataPart;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a result. It clears the request markers at once, then on the UI thread it closes
     * the loading dialog, fills the fields, scrolls to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting moves the work onto the main thread when a background callback calls this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the finished request's markers before the new info is filled in. */
    void clearTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Draws the filled-in info into the dialog's view, when that view is showing. */
    void refreshTrackInfoView() {
        updateTrackInfoView(this);
    }

    /** Starts the info view scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs only while the dialog is shown and its view exists. Each of five sections — artist,
     * album, year, shoutcast, description — shows its heading, divider and text only when its
     * value is non-empty. A missing title shows the no-title string.
     */
    private void updateTrackInfoView(Context context) {
        // The dialog's view may not exist yet, for example after a rotation before onCreateDialog.
        if (showingTrackInfo && (trackInfoView != null) && context != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String newText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        context.getString(R.string.track_has_no_title);
                titleTextView.setText(newText);
            }

            View headerView;
            View lineView;

            // The same pattern repeats for each field.
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    String newArtist = trackInfoArtist;
                    artistTextView.setText(newArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    String newAlbum = trackInfoAlbum;
                    albumTextView.setText(newAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    String newYear = trackInfoYear;
                    yearTextView.setText(newYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    String newShoutcast = trackInfoShoutcast;
                    shoutcastTextView.setText(newShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    final String newDescription = trackInfoDescription;
                    descriptionTextView.setText(newDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description is laid out; it is
                    // restored only when there is a description.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Ticks the radio item matching the stored shuffle mode, and below the stored repeat mode,
        // each time the menu opens.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int resID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resID);
                if (item != null) {
                    item.setChecked(true);
                }
            }

        }

        // Unknown repeat modes tick OFF.
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int resID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(resID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll row and playback state on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused until removeDialog.
        switch (id) {
            // The loading dialog is an indeterminate spinner. Cancelling it cancels the running
            // task and clears both markers, so a late result is not shown.
            case DIALOG_LOAD_TRACK_INFO:
                ProgressDialog pDlg = new ProgressDialog(this);
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                // The cleanup runs only if a task is pending; otherwise the dialog just closes.
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                dialog = pDlg;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so updateTrackInfoView and
                // onSaveInstanceState can reach it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, so the loading dialog starts a fresh task
        // every time.
        super.onPrepareDialog(id, dialog);
        Context context = this;
        switch (id) {
            case DIALOG_LOAD_TRACK_INFO: {
                // Three routes. A live stream fetches its page unless that URL last failed. An
                // asset is read through an AssetFileDescriptor. Anything else goes to
                // LocalTrackInfoTask. With no pending item, an error runnable is posted.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose page last failed skips fetching and shows the dialog with
                        // empty metadata.
                        if (hasNewHtml(item.uri)) {
                            // Fetch the stream's metadata from the remote host
                            pendingItem = item;
                            // The fetch task reports through the item callback; the task is kept
                            // in pendingTask so the loading dialog can cancel it.
                            HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio457215ItemCallback(this, item));
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }
                    // The same listener serves the asset and the local route.
                    pendingItem = item;
                    TrackInfoListener listener = new Audio457215TrackInfoListener(this, item);
                    // An asset path has the playlist folder in front when there is one. For
                    // example, folder "f" and uri "a.mp3" give "f/a.mp3"; with no folder it is
                    // just "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio457215ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    // Non-asset items are read from their uri in the background.
                    LocalTrackInfoTask urlTask = new LocalTrackInfoTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    break;
                }
                // With no pending item, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio457215TrackInfoErrorRunnable(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Refills the reused dialog view each time it is shown again, for example after a
                // rotation.
                if (showingTrackInfo && trackInfoView != null) {
                    updateTrackInfoView(context);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reconciles cache entries for this playlist with the files on disk and with what the service
     * is playing, off the UI thread. It returns whether any entry changed, so onPostExecute knows
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground uses it without a null check.
         */
        Audio457215 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Checked per entry; the loops stop early when the task is cancelled.
            boolean anyChanged = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // With saving off, every file counts as missing, so saved entries get unsaved and
                // downloaded ones go back to NONE.
                boolean streamingCache = CacheSettings.isSaveEnabled();
                boolean preloadCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise AudioItem.empty() stands in, which the code expects to match no
                    // row.
                    boolean isTargetPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isTargetPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A saved entry whose file is gone becomes unsaved. A finished
                                // download becomes saved if its file exists, or drops back to NONE
                                // if not.
                                if (cacheItem.saved) {
                                    boolean fileExists = streamingCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(key, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = streamingCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, a queued cacheable non-stream item starts
                                // downloading.
                                if (preloadCache && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) && (!isTargetPlaylist || !isCurrentTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track of this playlist becomes STOPPED.
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // when paused. A stopped service leaves its entry as it is.
                            if (isTargetPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-file checks run; playback states are left
                    // alone.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.saved) {
                                    boolean fileExists = streamingCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(key, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = streamingCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the task uses raw Object types.
            return new Boolean(anyChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Redraws only when an entry changed and the task was not cancelled, so a stopped
            // activity's list is not touched.
            boolean anyChanged = ((Boolean) o).booleanValue();
            if (!isCancelled()) {
                if (anyChanged && activity.playlistView != null) {
                    RecyclerView.Adapter recyclerAdapter = activity.playlistView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
