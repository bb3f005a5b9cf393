/*
 * Shows a list of audio tracks with play controls and keeps that list in step with a bound audio
 * service, a playlist manager service and a cache service. The playlist is either built straight
 * from resource arrays or, when those arrays describe an expandable playlist, loaded or expanded
 * by the manager service, whose results come back as local broadcasts. onStart binds to the audio
 * service and registers the broadcast receivers, and onStop undoes both, so the playback UI only
 * updates between those two calls. Shuffle and repeat choices live in shared preferences and are
 * copied onto the local playlist and the service's playlist. Context-menu actions set ringtones
 * through a write-settings step and a storage permission step, or fill a track info dialog from
 * background tasks.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.vellelor.westlifefullalbum.CacheItem.CacheState;
import com.vellelor.westlifefullalbum.Playlist.AdvanceReason;
import com.vellelor.westlifefullalbum.Playlist.ExpandMode;
import com.vellelor.westlifefullalbum.Playlist.RepeatMode;
import com.vellelor.westlifefullalbum.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays a playable list of audio tracks.
 */

public class Audio457218 extends AndromoActivity implements View.OnClickListener,
                               PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate from R.id.recycler. Its adapter is created lazily in refreshList, and
     * the receivers, click handlers and playTrack all read the adapter through this field, so it
     * has to be assigned before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row in savePlaybackState and to scroll back to that row
     * in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so it is shared by every instance of this activity. Within this class it is read
     * only by isParentReachable.
     */
    static private AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * The activity's own copy of the track list. It is null until it is built in onCreate or
     * delivered by the manager. It can be replaced by the manager's loaded or expanded list, or by
     * the service's instance when onServiceConnected finds that both hold the same playlist.
     */
    private Playlist playlist;
    private AudioCacheListener cacheStatus;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Almost every playback action checks
     * it for null first and skips the service call when it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
     * stops onStart from issuing a second bindService while the first is still pending. onStop
     * resets both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent, and cache-only actions such as cancel download do
     * nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * One Toast is reused, so a quick run of shuffle or repeat messages replaces the text already
     * on screen instead of queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default until applyToolbarTheme runs. primaryColor tints active controls and tintColor tints
     * inactive indicators; updateRepeatIndicator and updateShuffleIndicator choose between the
     * two.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * These menu switches are only read in this class and are never reassigned, so each
     * context-menu entry and the toolbar share action depend on their initial values.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * Flipped by the blink runnable on each tick, so the current-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that created the activity.
     * showTrackInfo and onPrepareDialog use it so that dialog work runs there whichever thread the
     * result came from.
     */
    private final Handler handler = new Handler();
    /**
     * These fields hold what the track info dialog displays. They are written by applyTrackInfo,
     * saved in onSaveInstanceState and restored in onCreate, so the dialog can be refilled after
     * the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched; if it is present in the saved state,
     * onCreate treats a load as still in progress. pendingTask is the running fetch, kept so that
     * cancelling the progress dialog or onDestroy can cancel it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's URI in isNewHtml to decide whether a live stream's page is fetched
     * again. It is saved and restored with the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable decides whether the list comes from the manager (load, expand, save in
     * onStop, reload in onRestart) or is built directly from resources. autoPlayFirst is cleared
     * in onCreate. retainedInstance is set during configuration retention and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayFirst, retainedInstance;
    /**
     * Mirrors the last text passed to setTrackTitle. Several handlers compare it with the no_track
     * string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * needRefresh keeps the Refresh menu item; it is true only for an expandable playlist.
     * refreshItem is that item, and expanding or collapsing its action view serves as the loading
     * indicator.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    int themeIndex = -1;
    private int displayRotation = -1;
    /**
     * Holds a ringtone request across permission dialogs and the write-settings screen; -1 means
     * nothing is pending. pendingRingtoneType actually stores the track index passed to
     * saveWithStoragePermission and requestWriteSettingsPermission, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. It
     * is consumed once, by refreshList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Records that the refresh animation was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available. It is also saved across
     * recreation.
     */
    private boolean refreshVisible;
    private SetRingtoneReceiver ringtoneReceiver;

    // Ringtone WRITE_SETTINGS request code.
    private static final int SET_RINGTONE_PERMISSION = 50;
    /**
     * Request codes for the storage permission request. saveWithStoragePermission and
     * onRequestPermissionsResult also use them to pick the ringtone type: 1 is ringtone, 2 is
     * notification and 3 is alarm. SET_RINGTONE_PERMISSION (50) stays distinct so that
     * onActivityResult can recognise a return from the write-settings screen.
     */
    private static final int AUDIO_RINGTONE_PERMISSION = 1;
    private static final int AUDIO_NOTIFICATION_PERMISSION = 2;
    private static final int AUDIO_ALARM_PERMISSION = 3;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int INFO_DIALOG = 2;
    private static final int GET_URL_TASK_DIALOG = 3;
    /**
     * File name passed to the manager for every load, save and expand, and to the reload intent
     * built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio457218_playlist.json";


    /**
     * Turns audio service broadcasts into control updates. It acts only while the service is
     * playing this activity's playlist, so events about another playlist never touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Handles AudioService broadcast events.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;

            if (!isPlayingThisPlaylist()) {
                // Playlist is not loaded yet or the audio service is using a
                // different playlist, so exit.
                return;
            }
            if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
                intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the service must send one of those names.
                switch (playbackState = AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, stops any blinking and resets the seek bar
                    // and clock to zero before the new track reports its length.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi re-reads duration, position and title and restarts the
                    // one-second progress updates; this runs before the buttons are set.
                    case Playing:
                        refreshPlaybackUi();    // Update everything.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the current-time view blinks until the next Preparing, Playing
                    // or Stopped event stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A no_track message stays on screen. Any other title, such as the last
                        // track's name, is blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row so that each row's playing or paused look follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;

                    // The position is in the same units the seek bar's maximum was set to in
                    // refreshPlaybackUi, taken from getDuration.
                    position = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is blanked when the service
                // reports Stopped and the title isn't already no_track. For example, a stopped
                // service that sends its last title shows an empty title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");

                // An error broadcast without a message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Receives the manager service's results. A loaded or expanded playlist replaces the local
     * one, gets the stored shuffle and repeat modes, and is pushed to the service when the service
     * is idle or playing this same playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist playlist;
            boolean restartPlayer = true;
            String action = intent.getAction();

            if ("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartPlayer is decided against the old playlist before it is replaced. It is
                // true when the service has no playlist or holds the same playlist, and false
                // without a bound service, so audioService is dereferenced only when it exists.
                if (audioService == null) {
                    restartPlayer = false;
                }
                else {
                    Playlist serviceList = audioService.getPlaylist();

                    restartPlayer = serviceList == null || serviceList.isSamePlaylist(Audio457218.this.playlist);
                }
                // Modes are read from preferences so that the loaded list takes the user's current
                // choices rather than whatever modes the saved file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio457218_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio457218.this.playlist = playlist;
                    Audio457218.this.playlist.repeatMode = repeatMode;
                    Audio457218.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio457218.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back to the file, so the saved copy carries
                    // the modes and current index set just above.
                    savePlaylist();         // Update the saved playlist file.
                    if (restartPlayer) {
                        audioService.setPlaylist(Audio457218.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays
                // through the manager's expand action.
                expandPlaylist();
            }
            else if ("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except nothing is saved here (the expand
                // request already asked the manager to save afterwards) and the refresh animation
                // stops even when no playlist came back.
                if (audioService == null) {
                    restartPlayer = false;
                }
                else {
                    Playlist serviceList = audioService.getPlaylist();

                    restartPlayer = serviceList == null || serviceList.isSamePlaylist(Audio457218.this.playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio457218_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio457218.this.playlist = playlist;
                    Audio457218.this.playlist.repeatMode = repeatMode;
                    Audio457218.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio457218.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlayer) {
                        audioService.setPlaylist(Audio457218.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors stop the refresh animation. Load and save errors leave the
                // UI unchanged.
                String statusString = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Only ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in colour: primaryColor when repeat is active, tintColor when it is off. The
     * filter applied after the switch decides the final colour for the three known modes.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int resolvedColor = primaryColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    resolvedColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    resolvedColor = primaryColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    resolvedColor = tintColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(resolvedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to the service and the local playlist, updates the icon, and stores the
     * name under REPEAT_MODE with a synchronous commit, so getRepeatMode reads the new value at
     * once. A null or empty message shows no toast, which the options-menu path relies on.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        SharedPreferences prefs;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Holds the shuffle and repeat modes in one named file. The list scroll position is stored
     * separately, in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws rather than returning null on an
     * unknown stored name, so the fallback chain (playlist, then service, then OFF) runs only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Same lookup as getRepeatMode, using key PLAYLIST_MODE with SEQUENTIAL as the default and the
     * same playlist, service, default fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;

        prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Saves the first fully visible row, falling back to 0 when no row is fully visible or the
     * list is empty, plus the playlist's state and current index. Called from onPause and before a
     * refresh; within this class only listIndex is read back, by refreshList.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs;

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Hands newList to the service while keeping what the service is doing. When the service holds
     * a different object for the same playlist, the current index is carried over: the service
     * list's own index is kept if it still points at the service's current item; otherwise the
     * current item is searched for in newList, first as an item and then by URI. A service
     * playlist that isn't the same playlist is left untouched and the method returns.
     */
    private void syncPlaylist(Playlist newList)
    {
        int index;
        Playlist helper = null;

        if (audioService != null && newList != null) {
            helper = audioService.getPlaylist();
            if (helper != null) {
                Playlist.logState();
                if (!helper.isEqualTo((Object)this.playlist)) {
                    if (helper.isSamePlaylist(newList)) {
                        index = helper.getCurrentIndex();
                        // An index of -1, or one whose item differs from the service's current
                        // item, means the service list's cursor can't be trusted, so the item is
                        // looked up in newList instead.
                        if (index == -1 || !AudioItem.areEqual(helper.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            index = -1;
                            if (currentItem != null) {
                                // First try to match the item itself.
                                index = newList.indexOf(currentItem);
                                if (index == -1) {
                                    // If that didn't work, match by URL.
                                    index = newList.indexOf(currentItem.uri);
                                }
                            }
                        }
                        // A search that found nothing leaves index at -1; isValidIndex rejects it,
                        // and newList keeps its own current index.
                        if (newList.isValidIndex(index)) {
                            newList.setCurrentIndex(index);
                        }
                    }
                    else {
                        // No match, so nothing to do.
                        return;
                    }
                }
                // Copies the service's playback state onto newList before the service receives it,
                // so the list handed over reports the same state as the service.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }


    /**
     * From API 23 (M) writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install, so the method returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }


    /**
     * The second step of setting a ringtone, after write-settings access. If storage permission is
     * missing, it asks for it (through a rationale dialog when Android advises one) and returns;
     * the answer arrives in onRequestPermissionsResult under the same request code. If permission
     * is already granted, it maps the code to a RingtoneManager type, starts the job and clears
     * the pending request.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode because this runs later, from
                                // the dialog; the negative button and cancelling the dialog both
                                // clear the pending request.
                                ActivityCompat.requestPermissions(Audio457218.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                         public void onCancel(DialogInterface dialog) {
                             pendingRequestCode = -1;
                             pendingRingtoneType = -1;
                         }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case AUDIO_RINGTONE_PERMISSION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_NOTIFICATION_PERMISSION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_ALARM_PERMISSION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }


    /**
     * The same listener is attached to both buttons, so each caller tells them apart by the button
     * constant it receives. The cancel listener covers Back or a tap outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                    .setMessage(message)
                   .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                   .setOnCancelListener(cancelListener)
                    .create().show();
    }


    /**
     * Returns false without a bound cache service or with a null or empty path. Otherwise it maps
     * the path through the cache service and checks whether that file exists on disk.
     */
    private boolean hasCachedFile(String path)
    {
        File file;
        boolean result = cacheService != null && path != null && path.length() > 0;

        if (result) {
            file = new File(cacheService.getItemPath(path));
            result = file.exists();
        }
        return result;
    }


    /**
     * True only when the service is bound, a local playlist exists, and the service's playlist is
     * the same playlist. Most handlers use this to decide between sending a command to the service
     * and changing only the local list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * True for any non-null value that differs from lastBadHtml; a null argument gives false.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Puts a new expander with no tracks added into the manager's current-playlist slot, then asks
     * the manager to fill it from the resource arrays named by id, save it under PLAYLIST_FILENAME
     * and broadcast EXPANDED or ERROR. The refresh animation runs until one of those broadcasts
     * stops it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio457218/playlist_884254_495624_457218";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio457218_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457218_track_files);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457218_track_titles);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457218_track_descriptions);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457218_track_types);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /** The loading task has finished. */
    void clearTrackInfoTask()
    {
        pendingTask = null;
    }


    /** The new text is shown from its top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }


    /** The loading dialog is no longer pending, so it is not restored on recreation. */
    void clearTrackInfoItem()
    {
        pendingItem = null;
    }


    /**
     * Clears the pending fetch first, so a recreation from here on won't restart it, then posts
     * the dialog work to the handler. showingTrackInfo must be set before showDialog, because
     * onPrepareDialog fills the info dialog only when that flag is true.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_URL_TASK_DIALOG);
                    applyTrackInfo(item, result);
                    // Reset the track info scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Without metadata, either null or the same object as TrackMetadata.empty(), only the item's
     * title and description are shown. Otherwise the song title follows the item title after two
     * line separators, and a five-line status block is built from online status, listener counts
     * and bitrate. Artist, album and year are always left empty here, so onPrepareDialog hides
     * those sections.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata result)
    {
        if (result == null || result == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
        else {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoTitle = item.title;
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfoTitle + System.getProperty("line.separator") + System.getProperty("line.separator") + result.getSongTitle();
            }
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                System.getProperty("line.separator") +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                System.getProperty("line.separator") +
                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                System.getProperty("line.separator") +
                getString(R.string.metadata_max_listeners, result.maxListeners) +
                System.getProperty("line.separator") +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
    }


    private static String getEventName()
    {
        // Returns "audio_event"; the lowercasing only affects the literal.
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Handles the music-control buttons. Play always gives the service this activity's playlist.
     * Previous and next go through the service only when it is playing this playlist; otherwise
     * they just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        Playlist playlist = this.playlist;

        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no local playlist the service is told to start at index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Without a playlist there is nothing to step through, so the user gets an error toast
            // instead.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio457218.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio457218.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; the toast text tells which way it went.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }


    /**
     * Receives the storage permission answer requested in saveWithStoragePermission. On a grant it
     * continues with the stored track index; on a denial nothing happens. The pending request is
     * cleared in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int whichPermissions, String[] permissionsArray, int[] permissionResults)
    {
        switch (whichPermissions) {
            case AUDIO_RINGTONE_PERMISSION:
                // An empty results array means the request was interrupted, which is treated the
                // same as a denial.
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_NOTIFICATION_PERMISSION:
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_ALARM_PERMISSION:
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(whichPermissions, permissionsArray, permissionResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }


    /**
     * Managed dialogs are created once per id and reused until removeDialog. trackInfoView is kept
     * in a field because onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog)
    {
        switch (whichDialog) {
            case INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio457218.this)
                             .setTitle(R.string.track_info_dialog_title)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int choice) {
                                        showingTrackInfo = false;
                                    }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     public void onCancel(DialogInterface dialog) {
                                         showingTrackInfo = false;
                                     }
                            }).create();
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next showDialog builds a new one and onPrepareDialog starts a new fetch.
            case GET_URL_TASK_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(Audio457218.this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_URL_TASK_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(whichDialog);
        }
    }


    /**
     * Runs on every showDialog, including when the system restores a managed dialog after
     * recreation. Both the refill of the info dialog and the start of a fetch happen here instead
     * of in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, final Dialog dialog)
    {
        super.onPrepareDialog(whichDialog, dialog);
        switch (whichDialog) {
            case INFO_DIALOG:
                // Each of the five sections (title aside) shows its heading, divider line and text
                // only when its string is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView selectedView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (selectedView != null) {
                            selectedView.setText(trackInfoArtist);
                            selectedView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (selectedView != null) {
                            selectedView.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    selectedView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (selectedView != null) {
                            selectedView.setText(trackInfoAlbum);
                            selectedView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (selectedView != null) {
                            selectedView.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    selectedView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (selectedView != null) {
                            selectedView.setText(trackInfoYear);
                            selectedView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (selectedView != null) {
                            selectedView.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    selectedView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (selectedView != null) {
                            selectedView.setText(trackInfoShoutcast);
                            selectedView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (selectedView != null) {
                            selectedView.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    selectedView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (selectedView != null) {
                            selectedView.setText(trackInfoDescription);
                            selectedView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling right away would be clamped to the old content height and
                            // lose the restored trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (selectedView != null) {
                            selectedView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_URL_TASK_DIALOG:
                // Starts the info fetch for pendingItem; because this runs when a restored dialog
                // is prepared, a fetch cut off by recreation starts again. Live streams fetch
                // their page unless the URI equals lastBadHtml, which shows empty metadata at
                // once. Asset items read a file descriptor, and other items pass their URI to a
                // local task.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            AudioItem item = pendingItem;

                            pendingItem = item;
                            AudioItemCallback callback = new AudioItemCallback(this, item);
                            HtmlFetchTask task = new HtmlFetchTask(callback);

                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        AudioItem item = pendingItem;

                        pendingItem = item;
                        AudioInfoCallback callback = new AudioInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // An asset's URI is relative to the playlist folder when there is
                                // one, for example folder "a" and URI "b.mp3" open "a/b.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset can't be opened as a
                                // file descriptor. The catch clears the pending fetch and posts
                                // AudioInfoRunnable for the item, so the dialog still gets an
                                // answer.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(callback);

                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, for example after the fetch was cleared, the dialog is
                    // answered by TrackInfoErrorRunnable.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int returnCode, int whichActivity, Intent data)
    {
        // The first parameter is the request code; SET_RINGTONE_PERMISSION marks a return from the
        // write-settings screen. The result code is not checked; canWriteSettings is asked again,
        // and if access is now granted the pending request moves on to the storage step, otherwise
        // it is dropped.
        if (returnCode == SET_RINGTONE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(returnCode, whichActivity, data);
    }


    /**
     * The first step of setting a ringtone when settings can't be written. It stores the request,
     * explains the need, and on OK opens the system write-settings screen for this package, whose
     * return reaches onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(android.net.Uri.parse("package:com.vellelor.westlifefullalbum"));
                        startActivityForResult(intent, SET_RINGTONE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                 public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                 }
        });
    }


    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelResId;

        // Only the three RingtoneManager types have labels; all callers in this class pass one of
        // them, and any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }


    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item isn't a live stream, and a ringtone is only set on a device with phone hardware. Each
     * failed check shows a toast. When all pass, the item, its playlist folder and the type go to
     * SetRingtoneService, whose outcome is broadcast back to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        AudioItem item = null;

        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private boolean hasCellularPhone()
    {
        // Assumes a phone when no telephony manager is returned; only PHONE_TYPE_NONE counts as no
        // phone.
        boolean phoneEnabled = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            phoneEnabled = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneEnabled;
    }


    private void showToast(String message)
    {
        // Null or empty messages are ignored; the single toast is created on first use and then
        // only gets new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track index; onContextItemSelected decodes both.
        // Invalid indexes get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone hardware, matching the
            // check in startSetRingtone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The track index travels as the menu item id. An id of -1 is not a track entry and goes
        // to the base class.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:     // Ringtone.
                // The ringtone, notification and alarm groups all check write-settings access
                // first and storage permission second. Both steps store the track index so it
                // survives the dialogs.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(AUDIO_RINGTONE_PERMISSION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(AUDIO_RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;
            case 2:     // Notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(AUDIO_NOTIFICATION_PERMISSION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(AUDIO_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;
            case 3:     // Alarm sound.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(AUDIO_ALARM_PERMISSION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(AUDIO_ALARM_PERMISSION, trackIndex);
                    }
                }
                break;
            case 4: {   // Share.
                Intent intent = null;

                if (shareMenuEnabled) {
                    String text;

                    // The share text comes from the chosen track; an error toast is shown when the
                    // playlist or item is missing, and then no share activity is started.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppStrings.getAppName(Audio457218.this, themeIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(Audio457218.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio457218.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: // Track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        item.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to decide which fetch to start.
                        pendingItem = item;
                        showDialog(GET_URL_TASK_DIALOG);
                    }
                }
                break;
            case 11: {  // Download and play.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // Only cacheable, non-live items are downloaded. Live streams can't be cached.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for AudioService, since matching ignores extras and would otherwise
                        // reuse the old track index.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio457218_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", title);
                        }
                        // A second PendingIntent carries the manager's load request for this
                        // playlist file. It gets its own fresh request code for the same matching
                        // reason.
                        Intent loadIntent = Audio457218_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            // Returning true marks the menu event as handled even though nothing
                            // was started.
                            return true;
                        }
                        // A bound cache service gets the play PendingIntent directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY set carries it, for the cache service to
                        // fire after the download.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {  // Download.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(item.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {  // Cancel download.
                // Cancelling needs the bound cache service; there is no intent fallback for it
                // here.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Groups 14 and 15 both just play the chosen track.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause.
                // Pause and stop act only on the track the service is currently playing from this
                // playlist, and turn off auto-resume so that playback isn't resumed automatically
                // afterwards.
                if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:    // Stop.
                if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:    // Rewind to the start.
                // For the service's current track this seeks to 0 and resets the stored progress.
                // For any other track it only resets the stored progress, and only with a bound
                // cache service. Rows are redrawn only when one of these happened.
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
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {  // Delete the cached file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts AudioCacheService to do it.
                            cacheService.deleteItem(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    // Builds a message for the share action listing what the user is
    // listening to.
    private String buildNowPlayingText(final AudioItem item)
    {
        // Adds whichever of album, artist and year are non-empty in parentheses after the title,
        // then the URI when the item has a URL. For example, title "T" with album "A" and artist
        // "R" gives "T (A, R)", and with only year "Y" gives "T (Y)". Without a title the bare URI
        // is used. The result is always wrapped in the listening_to string, even when empty.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum, hasArtist, hasYear;
                String album = item.album, artist = item.artist, year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title +=  ", " + artist;
                        }
                        if (hasYear) {
                            title +=  ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title +=  ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }


    @Override public void onCreate(Bundle savedInstanceState)
    {
        boolean loadingTrackInfo = false;

        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457218_activity_title);

        // Inflate the music controls layout into a stub in the main layout.
        View stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            ((ViewStub)stub).setLayoutResource(R.layout.music_controls);
            ((ViewStub)stub).setInflatedId(View.NO_ID);
            // If the controls can't be inflated the stub is hidden; the button lookups that follow
            // then find nothing and are skipped.
            if (((ViewStub)stub).inflate() == null) {
                // Something went wrong inflating the music controls.
                if (stub != null) {
                    ((ViewStub)stub).setVisibility(View.GONE);
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio457218.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio457218.this);
        }
        View theView = findViewById(R.id.prev);
        if (theView != null) {
            ((ImageButton)theView).setOnClickListener(Audio457218.this);
        }
        theView = findViewById(R.id.next);
        if (theView != null) {
            ((ImageButton)theView).setOnClickListener(Audio457218.this);
        }
        theView = findViewById(R.id.indicator_shuffle);
        if (theView != null) {
            ((ImageButton)theView).setOnClickListener(Audio457218.this);
        }
        theView = findViewById(R.id.indicator_repeat);
        if (theView != null) {
            ((ImageButton)theView).setOnClickListener(Audio457218.this);
        }

        // Now build the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the view itself when the adapter's
        // contents change, which the handlers do on many broadcasts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppStrings.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // loadingTrackInfo is true when the info dialog was open or a fetch was pending, so
            // the playlist load below uses maxAge 0 in that case.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadingTrackInfo = true;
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
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for request to automatically play a track.
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation doesn't replay the automatic play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager isn't already loading: an expandable playlist is loaded from the saved
        // file with a maximum age of 86400000 ms (24 hours), or 0 while track info is being
        // restored. A plain playlist is built here synchronously from the resource arrays.
        if (!Audio457218_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457218_track_types,
                        R.array.Audio457218_track_files);
            if (playlistExpandable) {
                // Show the Refresh action for an expandable playlist.
                needRefresh = true;
                long maxAge = 86400000L;

                if (showingTrackInfo || loadingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Otherwise build the playlist from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio457218/playlist_884254_495624_457218";
                expander = expander.addTracks(this, R.array.Audio457218_track_files, R.array.Audio457218_track_titles, R.array.Audio457218_track_descriptions, R.array.Audio457218_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                Audio457218.this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The PlaylistManager is already loading the playlist.
            if (savedInstanceState == null) {
                // With the manager already busy, the result arrives through
                // PlaylistManagerReceiver once onStart registers it. The refresh state is
                // recomputed only on a fresh start, since after recreation it comes from the saved
                // state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio457218_track_types,
                            R.array.Audio457218_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio457218_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume controls to modify the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // displayRotation is only recorded here.
            displayRotation = display.getRotation();
        }
        // 0xffffffff is the int -1, so applyToolbarTheme takes its branch that reads the primary
        // colour from the toolbar theme.
        applyToolbarTheme(0xffffffff);
    }


    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override protected void onStart()
    {
        super.onStart();

        // The stored player type is read here, but the bind intent below and the play intents in
        // this class send PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService.
        if (!serviceBound && !bindRequested) {
            // The bind completes asynchronously in audioConnection; until then audioService stays
            // null, and the refreshPlaybackUi at the end of this method shows the idle state.
            bindRequested = true;
            Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for local broadcasts from AudioService.
        if (audioReceiver == null) {
            // Receivers are registered only if they aren't already, and onStop unregisters them
            // and sets them to null, so each start registers them exactly once.
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");

            filter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register for local broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register for local broadcasts from PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();           // Update the control buttons, etc.
    }


    private void startRefreshAnimation()
    {
        // Before the options menu exists refreshItem is null, so only refreshVisible is set;
        // onCreateOptionsMenu starts the animation later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshVisible = false;
        }
        else {
            refreshVisible = true;
        }
    }


    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }


    private void refreshList()
    {
        // Creates the adapter on first call and afterwards only swaps its playlist, then scrolls
        // to the row saved by savePlaybackState. With a bound service it also consumes a pending
        // automatic play. Without a bound service, onServiceConnected handles the automatic play
        // instead.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457218);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean restartPlayer = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !restartPlayer). A stopped service always triggers the automatic play. A paused
                // one triggers it only when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !restartPlayer) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared whether or not it played, so it is tried at most once
                // here.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean restartPlayer = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !restartPlayer) {
                    playTrack(0);
                }
            }
            else {
                // With no automatic play pending there is nothing left to do.
                return;
            }
            autoPlayFirst = false;
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running; its presence in the bundle is
        // what makes onCreate treat track info as loading.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view only while the dialog is open;
        // otherwise the saved bundle has no TrackInfoScrollY and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show the share action in the toolbar.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // The share item is always shown as a toolbar action with the share icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Hide the share action.
            menu.removeItem(R.id.share);
        }
        // Only an expandable playlist keeps the Refresh item. A refresh requested before this
        // point is started now that refreshItem exists.
        if (needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown. A repeat mode outside the three known ones is shown as off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            android.view.SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                            R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            android.view.SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Items that leave itemSelected false, such as the shuffle choices, are also passed to the
        // base class through the return expression.
        boolean itemSelected = true;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices apply only when a playlist exists; without one, the event
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    itemSelected = false;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the reloaded list scrolls back
                // to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemSelected = true;
                break;
            case R.id.share:
                String text = "";
                // When the service has a track, its now-playing text and URL are shared; otherwise
                // the local playlist's current item is described. If nothing produced text, the
                // app name goes into the listening_to string.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else {
                    Playlist list = playlist;
                    if (list != null) {
                        int index = list.getCurrentIndex();
                        if (index != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            text = buildNowPlayingText(currentItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                itemSelected = false;
                break;
        }
        return itemSelected || super.onOptionsItemSelected(menuItem);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio457218_activity_title);
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Asks the manager to load PLAYLIST_FILENAME if the file is no older than maxAge milliseconds.
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        final Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.action.LOAD", null, this, Audio457218_PlaylistManager.class);

        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    @Override protected void onRestart()
    {
        super.onRestart();
        // On return to the activity, an expanded playlist is expanded again and a saved one
        // reloaded with the 24-hour limit. Other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio457218_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position whenever the activity leaves the foreground, so refreshList can
        // restore it.
        savePlaybackState();
        retainedInstance = false;
    }


    @Override protected void onStop()
    {
        super.onStop();
        // Saves the playlist unless the manager is already saving, then cancels the cache sync,
        // unbinds the service and unregisters all receivers. The cached views are set to null so
        // the next refreshPlaybackUi finds them again.
        if (playlistExpandable && !Audio457218_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy()
    {
        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // here.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means no colour was found, so the controls keep their background; the
        // text colour is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Shuffles the local list, then the service's list only when that is a different object.
     * Shuffling the same instance twice would reorder it twice. The mode is then shown, committed
     * under PLAYLIST_MODE and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        SharedPreferences prefs;
        Playlist activePlaylist = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!activePlaylist.isSameInstance(this.playlist)) {
                        activePlaylist.shuffle();
                    }
                }
                else {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    @Override
    public void onTrackClicked(int rowIndex)
    {
        // Negative row indexes are ignored.
        if (rowIndex < 0) {
            return;
        }
        playTrack(rowIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Moves the local cursor, then looks the item up through the adapter. The service is told to
     * play only when that item exists and a service is bound. titleView is cleared so the title
     * view is looked up again.
     */
    private void playTrack(int trackIndex)
    {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;

            // If the connection was lost, the play intent is also used to bind again;
            // refreshPlaybackUi then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }


    /**
     * The time and title views are looked up on first use and kept. onStop clears titleView and
     * seekBar so they are found again after restart.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so the saved state and later
        // comparisons still see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    private void updatePlayPauseButtons(boolean playing)
    {
        // Update the Play/Pause buttons.
        playing = playing && isPlayingThisPlaylist();
        // The requested state is combined with isPlayingThisPlaylist, so another playlist's
        // playback never shows the pause button here. Exactly one of play and pause is visible
        // whenever both views exist.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop clears it. When the service
        // plays this playlist, the bar is enabled and set from duration and position, and the
        // once-a-second progress updates start if playing. Otherwise everything is reset to the
        // idle no_track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int position;
                    String text;

                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when there is no title view yet
                    // or no real title to keep; a title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0 and "0:00", and the same
                    // applies to a duration of -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    position = audioService.getDuration();
                    text = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    // Only user drags seek, and only while the service plays this playlist.
                    // Progress set from code reports fromUser as false, so it never seeks.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    // Sets the Shuffle icon to show the current shuffle mode state.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps whatever icon is already set and only recolours it with primaryColor.
        // SEQUENTIAL resets the icon and uses tintColor.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int resolvedColor = tintColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    resolvedColor = tintColor;
                    break;
                case SHUFFLE:
                    resolvedColor = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(resolvedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * A baseColor of -1 takes the primary colour from the toolbar theme, or keeps the current
     * primaryColor if the theme attribute doesn't resolve. tintColor starts as primaryColor and is
     * replaced by the theme's inactive colour when the theme resolves. Play, pause, previous, next
     * and the time and title texts get primaryColor; the shuffle and repeat indicators get
     * tintColor.
     */
    private void applyToolbarTheme(int baseColor)
    {
        if (baseColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                primaryColor = baseColor;
            }
        }
        else {
            primaryColor = baseColor;
        }
        tintColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), primaryColor);
        }
        ImageView thisButton = (ImageView)findViewById(R.id.play);
        if (thisButton != null) {
            thisButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        thisButton = (ImageView)findViewById(R.id.pause);
        if (thisButton != null) {
            thisButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView thisView = (TextView)findViewById(R.id.track_title);
        if (thisView != null) {
            thisView.setTextColor(primaryColor);
        }
        thisView = (TextView)findViewById(R.id.time_current);
        if (thisView != null) {
            thisView.setTextColor(primaryColor);
        }
        thisButton = (ImageView)findViewById(R.id.prev);
        if (thisButton != null) {
            thisButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        thisButton = (ImageView)findViewById(R.id.next);
        if (thisButton != null) {
            thisButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        thisButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (thisButton != null) {
            thisButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        thisButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (thisButton != null) {
            thisButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }


    private void savePlaylist()
    {
        // The playlist is passed through the manager's static current-playlist slot rather than
        // the intent. The manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.action.SAVE", null, this, Audio457218_PlaylistManager.class);

        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio457218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Runs once a second while the service is playing and stops rescheduling itself once it isn't.
     * refreshPlaybackUi starts it again on the next Playing state.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * Each tick sets the current-time view from blinkVisible and then flips the flag. The tick
     * timing is left to BlinkTimer.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    private void startBlinking()
    {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }


    private void stopBlinking()
    {
        // Stopping needs the current-time view, so that it can be left visible after the last
        // blink tick.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void resetProgress()
    {
        // The seek bar is looked up if onStop cleared it, so a Stopped broadcast can reset it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the AudioService instance from the local binder.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            // After binding, the controls are refreshed and the clock blinks if this playlist is
            // paused. The playlists are then reconciled: an empty service gets this list, and a
            // service on the same playlist has its instance adopted, so the activity and the
            // service share one object. Any pending automatic play then runs.
            serviceBound = true;
            refreshPlaybackUi();
            // If we are paused on the current track, this will make the time
            // display blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Make sure the service always has the current playlist.
            if (Audio457218.this.playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(Audio457218.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (Audio457218.this.playlist.isSamePlaylist(serviceList)) {
                    // Sync the playlists.
                    Audio457218.this.playlist = serviceList;
                    // From here on the adapter shows the service's own instance, so its current
                    // index and state appear in the rows without copying.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Selects the shared audio_cache.dat and then calls mergeAndDeleteCache with this
            // activity's own cache file name.
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio457218_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatus = null;
        }
    };


    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        // Reconciles the cache states of the playlist items with the cache
        // preferences and the current playback state. The result tells
        // whether any cached item was changed.
        Audio457218 audio;

        /**
         * Works on the activity through the audio field and returns true when any cache entry
         * changed, so that onPostExecute redraws. The loops check isCancelled on each item, and
         * onStop cancels the task.
         */
        protected final Boolean doInBackground(Void... values)
        {
            boolean result = false, isSameAsCurrent;
            AudioItem currentItem, item;
            Playlist playlist = audio.playlist;
            String url;
            int i, count;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;
            boolean keepCached, autoDownload;

            // Needs both a playlist and a bound cache service. With the audio service bound, the
            // current item and playback state are also reconciled; without it, only saved and
            // downloaded flags are.
            if (playlist != null && audio.cacheService != null) {
                keepCached = CacheSettings.isSaveEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    isSameAsCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // For another playlist, the current item is AudioItem.empty(), which marks no
                    // item as current in the loop below.
                    currentItem = isSameAsCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    for (i = 0, count = audio.playlist.size(); i < count && !isCancelled(); i += 1) {
                        if ((item = audio.playlist.getItem(i)) != null) {
                            url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audio.cacheService.hasItem(url)) {
                                cacheItem = audio.cacheService.getItem(url);
                                // Handle items that have been saved locally: if
                                // they still can be, that is, the preference setting
                                // is set to keep cached files and the file still
                                // exists, leave the saved flag set to true,
                                // otherwise change it to false.
                                if (cacheItem.saved) {
                                    // A saved item stays saved only while keeping is enabled and
                                    // its file still exists on disk.
                                    if (!keepCached || !audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.cacheService.setItemSaved(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A finished download becomes saved when keeping is enabled
                                    // and its file exists, and otherwise goes back to NONE. Either
                                    // way the entry changed.
                                    if (keepCached && audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        audio.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                    result = true;
                                }
                                cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live or non-cacheable ones.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    // Start downloading queued streamable items.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // An item marked playing or streaming that isn't the service's
                                    // current item on this playlist is set to STOPPED.
                                    if (!isSameAsCurrent || !isCurrentItem) {
                                        audio.cacheService.setItemState(url, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isSameAsCurrent && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setItemState(url, CacheState.STREAMING);
                                    }
                                    else {
                                        audio.cacheService.setItemState(url, CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setItemState(url, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved and downloaded flags are
                    // reconciled. The continue statements skip result = true for items that needed
                    // no change.
                    for (i = 0, count = audio.playlist.size(); i < count && !isCancelled(); i += 1) {
                        if ((item = audio.playlist.getItem(i)) != null) {
                            url = item.uri;
                            if (audio.cacheService.hasItem(url)) {
                                cacheItem = audio.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!keepCached || !audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.cacheService.setItemSaved(url, false);
                                    }
                                    else {
                                        continue;       // The item has been saved and can still be.
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCached && audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        audio.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.cacheService;
            }
            return new Boolean(result);
        }
        protected final void onPostExecute(Boolean result)
        {
            // Rows are redrawn only when something changed and the task wasn't cancelled.
            if (!isCancelled() && result && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        protected final void onCancelled()
        {
            return;
        }
    }
}
