/*
 * Shows a list of audio tracks, drives playback through a bound audio service, and keeps the list,
 * the cache markers and the playback controls in step. On create it either builds the playlist
 * directly from resource arrays or asks a playlist manager service to load a saved copy or expand
 * one, and the results come back as local broadcasts that swap in the new list and hand it to the
 * audio service. Playback state, position and now-playing text also arrive as broadcasts, and a
 * one-second runnable moves the seek bar while a track plays. Row context menus set ringtones
 * after permission checks, share, and open a track-info dialog filled by background lookups.
 * Receivers and the service binding are created in onStart and released in onStop.
 */
package com.vellelor.westlifefullalbum;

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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so a tapped row goes to playTrack and a long press builds its menu in
 * onCreateTrackContextMenu.
 */
public class Audio457223 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * File name the playlist manager saves to and loads from; the load, expand and save intents
     * all carry it, and so does the reload intent built for queued downloads.
     */
    private static final String PLAYLIST_FILENAME = "Audio457223_playlist.json";
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * Passed as the expander's path both when the list is built from resources in onCreate and
     * when it is re-expanded, so both builds get the same value.
     */
    private static final String PLAYLIST_MALFORMED_ID = "Audio457223/playlist_884254_495624_457223";
    /**
     * Keys for the instance-state bundle: onSaveInstanceState writes each one and onCreate reads
     * each one back.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static final String WRITE_FILES_PERM =
            "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Delay between seek-bar updates; progressRunnable reposts itself with it only while the
     * service reports playing, so the update loop ends by itself after a pause or stop.
     */
    private static final int REFRESH_INTERVAL_MILLISECS = 1000;
    /**
     * 24 hours as milliseconds (24 * 60 * 60 * 1000 = 86,400,000), passed as the maximum age when
     * the saved playlist is loaded; onCreate passes 0 instead while a track-info dialog is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Codes 1 to 3 are stored as the pending request, sent with the storage permission request,
     * and mapped to the ringtone, notification or alarm type both in requestRingtonePermission and
     * in onRequestPermissionsResult.
     */
    private static final int REQ_CODE_RINGTONE = 1;
    private static final int REQ_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQ_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending ringtone request.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the showDialog family: the progress dialog starts the track-info lookup in
     * onPrepareDialog, and the info dialog shows what the lookup found.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, while the item id carries the
     * playlist row. onCreateTrackContextMenu adds only the info, ringtone, notification, alarm and
     * share groups; onContextItemSelected also handles the download, cache and playback groups.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_QUEUE_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CLEAR = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean restoreEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady and used as the background of the media control panel.
     */
    private int toolbarColor;
    /**
     * -1 means not set yet; onCreate replaces it, and the share code hands it to
     * AppStrings.getAppName when there is no track text.
     */
    private int accentColor = -1;

    // Inner class to receive broadcasts for ringtone setting
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Request code waiting for a permission
    private int pendingRequestCode = -1;
    // track index of ringtone that will be saved after permission is granted
    private int pendingTrackType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast is used to display some messages
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors, which onCreate calls at its end, replaces both with
     * colors taken from the accent or the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Are we connected to the service?
    private boolean serviceBound = false;
    // Used to guard against sending a bunch of bind requests
    private boolean serviceBinding = false;

    /**
     * Feature switches; each one is checked both when the context menu is built and when its entry
     * is chosen. shareMenuEnabled decides whether the options-menu share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The list shown in the recycler view. It is null until built or loaded, is replaced by the
     * playlist broadcasts, and after the service connects it can become the very instance the
     * service holds.
     */
    private Playlist playlist;

    // Start the refresh animation once the menu item exists
    private boolean progressPending;
    // Field to cache refresh menu item so we can update animation
    private MenuItem refreshMenuItem;

    // Some of the UI controls
    private TextView titleView;
    /**
     * onStop clears this and updateNowPlayingUi looks it up again, so every other user checks it
     * for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether to refresh or blank the title, and it is
     * saved in the instance state.
     */
    private String statusText;

    /**
     * Flipped on each blink tick so the elapsed-time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and the track-info lookup post their dialog work through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * once, by refreshPlaylistView or by the service connection, whichever first has both a list
     * and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Fields to save track info for creating dialog asyncronously
    AudioItem pendingItem;
    /**
     * The lookup now running for the info dialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when results are shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isHtmlChanged with a stream's uri to decide whether its metadata must be fetched
     * again; volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog should show. The dialog's OK and cancel paths clear it, it
     * survives recreation through the bundle, and when it is restored onCreate loads the saved
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These texts are filled by showTrackInfo and read by onPrepareDialog, so the dialog can be
     * refilled after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * dialog's text is laid out.
     */
    int trackInfoScrollY;

    // Recyclerview and layoutmanager
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row on pause and to scroll back to it when the list is
     * refreshed.
     */
    protected LinearLayoutManager layoutManager;

    // Receiver for broadcasts from playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results: a loaded or expanded list replaces the current
         * one and is pushed to the audio service, a failed load falls back to expanding, and an
         * expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is swapped, so it compares the service with the old
                // list. With no service this is false; with a service holding a different non-null
                // list it is also false and the other list keeps playing. With a service holding
                // no list, or the same list, it is true.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Read from preferences before the swap, so the new list takes the user's stored
                // modes rather than the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static slot; null leaves the current
                // list and the UI as they are.
                Playlist newList = Audio457223_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the view is refreshed, so the adapter gets a current index
                    // that already points at the track the service is on.
                    syncPlaylistWithService(playlist);
                    // Scroll to last viewed position saved in OnPause()
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only loaded lists are written back here; expanded lists are saved by the
                    // manager itself, because expandPlaylist asks it to save after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update play/pause button visibility
                    updateNowPlayingUi();
                    // A list that is loaded while its track is paused starts blinking the elapsed
                    // time again, as a Paused broadcast would.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Try to expand playlist from the link file
                expandPlaylist();
            } else if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a loaded list, without the save, the play-button update or the
                // blink restart.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio457223_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop refresh animation
                stopRefreshAnimation();
            } else if (!"com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant, so the
                    // manager must send one of them.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion errors stop the animation, because only expanding starts
                        // it.
                        case ERROR_EXPANDING:
                            // Stop refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for broadcasts from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this screen's list, so playback of
         * another list does not move this screen's seek bar, buttons or title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
                intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);

                // The state extra must be present and must name a PlaybackState constant, since
                // valueOf throws for a null or unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // While a track is preparing, the pause button is shown and progress is reset
                    // to 0:00, so the previous track's time does not linger.
                    case Preparing:
                        // Update track title, clear progress
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The no-track message is left alone; any other text, such as the last
                        // track's title, is blanked once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Make sure progress updates are running
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback markers, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateNowPlayingUi sets from the service's duration.
                    int seekPos = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent
                        .getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track message. A real text is blanked
                // when the service is stopped and the title is not already no-track; for example,
                // a late title that arrives after Stop leaves the title empty.
                if (npText != null && npText.length() != 0) {
                    // Clear the title if stopped and not displaying the no track text
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }
                } else {
                    npText = getString(R.string.no_track);
                }
                setTrackTitle(npText);

            } else if (!"com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action)) {
                // Display the error
                String msg = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Used to sync up cache state with the current playlist and currently
    // playing track
    final class CacheSyncTask extends
            AsyncTask<Object, CacheItem, Object> {
        /**
         * Must be set before execute, since every method of the task dereferences it.
         */
        Audio457223 activity;

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs off the UI thread and matches each playlist item against the cache service's
         * records. Saved flags are dropped when the file is gone, finished downloads are promoted
         * to saved or reset, queued items are started, and play markers are moved to the service's
         * current track. It returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(updated);
            }
            // Read once per run. With save mode off no saved file counts as existing, so every
            // saved flag gets cleared and every finished download is reset to NONE.
            boolean savedModeOn = CacheSettings.isSaveEnabled();
            boolean queuedModeOn = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // When the service is on another list, currentItem is the empty item, so no row
                // matches it and any leftover play markers are set to STOPPED.
                boolean gotCurrent = activity.playlist
                        .isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (gotCurrent) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String id = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if (activity.cacheService.hasItem(id)) {
                        CacheItem cacheItem = activity.cacheService.getItem(id);
                        // A saved item keeps its flag only if save mode is on and its file is
                        // still there; otherwise the flag is cleared.
                        if (cacheItem.saved) {
                            // Check that any saved file still exists
                            boolean exists = savedModeOn
                                    && activity.savedFileExists(cacheItem.fileName);
                            if (!exists) {
                                activity.cacheService.setItemSaved(id, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = savedModeOn
                                    && activity.savedFileExists(cacheItem.fileName);
                            if (exists) {
                                activity.cacheService.setItemSaved(id, true);
                            } else {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading only when auto-download is on and the
                        // item is cacheable and not a live stream.
                        if (queuedModeOn && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadItem(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            // Mark track stopped unless it's still playing
                            if (!gotCurrent || !isCurrentItem) {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // The current track gets STREAMING or PLAYING while playing, or PAUSED while
                    // paused; a stopped current track gets no marker here.
                    if (gotCurrent && isCurrentItem) {
                        // Mark current track playing or paused
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Audio service not bound
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String id = item.uri;
                    if (activity.cacheService.hasItem(id)) {
                        CacheItem cacheItem = activity.cacheService.getItem(id);
                        if (cacheItem.saved) {
                            // Check that any saved file still exists
                            boolean exists = savedModeOn
                                    && activity.savedFileExists(cacheItem.fileName);
                            if (!exists) {
                                activity.cacheService.setItemSaved(id, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = savedModeOn
                                    && activity.savedFileExists(cacheItem.fileName);
                            if (exists) {
                                activity.cacheService.setItemSaved(id, true);
                            } else {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * Runs on the UI thread; rows are redrawn only if the task was not cancelled and something
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a list that must be expanded. It selects loading over
     * building in onCreate, saving in onStop and reloading in onRestart, and it survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false. When it is true, the first track plays once both a list and the
     * service are available.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; setActionResources removes the item when
     * this is false.
     */
    private boolean refreshNeeded;
    /**
     * Taken from the binder on connect; null before the first connection and after onDestroy.
     */
    private AudioService audioService;
    /**
     * Null unless the cache service is bound; the download and delete menu actions then fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheListener cacheWatcher;
    /**
     * Local broadcasts stay inside this app; onStart registers the three receivers with it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                // On connect, refreshes the controls, resumes blinking if this list is paused,
                // reconciles the activity's list with the service's, and runs any pending
                // autoplay.
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    // We've bound to LocalService, cast the IBinder and get
                    // LocalService instance
                    LocalBinder binder = (LocalBinder) service;
                    // The checks below allow for a null service from the reference.
                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist list = audioService.getPlaylist();
                        // A non-empty service list for the same playlist replaces the activity's
                        // list with the service's instance, so both sides share index and shuffle
                        // order. A null or empty service list receives the activity's list. A
                        // different non-empty list is left playing.
                        if (list != null && list.size() != 0) {
                            if (playlist.isSamePlaylist(list)) {
                                playlist = list;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(list);
                                }
                            }
                        } else {
                            // Service has no playlist yet
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }
                        // Pending autoplay is handled here because playTrack needs the service; an
                        // explicit track from the intent takes priority over playing the first
                        // track.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playFirstPending = false;
                        } else if (playFirstPending) {
                            playTrack(0);
                            playFirstPending = false;
                        }
                    }
                    // Update shuffle and repeat mode
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                // Switches the bound cache service to audio_cache.dat, then asks it to merge in
                // and delete Audio457223_cache.dat.
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    LocalBinder binder = (LocalBinder) service;
                    cacheService = (AudioCacheService) binder.serviceRef.get();
                    cacheBound = true;
                    cacheService.selectCache("audio_cache.dat");
                    // Merge contents of 'Audio457223_cache' into current cache
                    cacheService.mergeAndDeleteCache("Audio457223_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    cacheWatcher = null;
                }
            };

    /**
     * While playback is paused each tick toggles the elapsed-time text; stopBlinking stops the
     * timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the seek bar and elapsed time from the service's position, then reschedules itself
     * while playing; it does nothing without a service or a seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // Update progress bar and playback time UI
            int time = audioService.getCurrentPosition();
            // -1 means the service has no position, which is shown as 0:00.
            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTimeText(TimeFormatter.format(time));
            } else {
                seekBar.setProgress(time);
                setCurrentTimeText("0:00");
            }

            // The next tick is posted only while playing, so pausing or stopping ends the loop.
            if (audioService.isPlaying()) {
                // Repost runnable after 1 second
                seekBar.postDelayed(progressRunnable, REFRESH_INTERVAL_MILLISECS);
            }
        }
    };

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
     * uri when the item has a url. For example, title "Intro" with only artist "Band" gives "Intro
     * (Band)". An untitled item falls back to its uri, a null item gives an empty text, and the
     * result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String npText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            if ((item.album != null && item.album.length() > 0) ||
                    (item.artist != null && item.artist.length() > 0) ||
                    (item.year != null && item.year.length() > 0)) {
                npText = item.title + " (";

                boolean album = item.album != null && item.album.length() > 0;
                boolean artist = item.artist != null && item.artist.length() > 0;
                boolean year = item.year != null && item.year.length() > 0;

                if (album) {
                    npText += item.album;
                    if (artist) {
                        npText += ", " + item.artist;
                    }
                    if (year) {
                        npText += ", " + item.year;
                    }
                } else if (artist) {
                    npText += item.artist;
                    if (year) {
                        npText += ", " + item.year;
                    }
                } else if (year) {
                    npText += item.year;
                }
                npText += ")";
            } else {
                npText = item.title;
            }
            if (item.hasUrl()) {
                if (npText.length() > 0) {
                    npText += " ";
                }
                npText += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            npText = item.uri;
        }

        return getString(R.string.listening_to, npText);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws, and
     * callers pass only the three types.
     */
    private String getTypeLabel(int trackType) {
        int labelId;
        switch (trackType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        trackType);
        }
        return getString(labelId);
    }

    /**
     * From API 23 on, system settings can only be written after the user grants it in Settings; on
     * earlier versions the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     * Used both to hide the ringtone entry and to reject ringtones in setRingtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request and asks the user to open the system write-settings screen;
     * onActivityResult resumes the request from there. Despite its name, trackType holds the
     * playlist row index chosen in the context menu. Every way out other than OK clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int
            trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int
                            which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI makes the settings screen open this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.vellelor.westlifefullalbum"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener = new
                DialogInterface.OnCancelListener() {
                    @Override
                    public final void
                    onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * With storage permission already granted it sets the sound at once and clears the pending
     * request. Otherwise it asks for permission, first showing a rationale when the system wants
     * one, and leaves the pending fields set so that onRequestPermissionsResult knows which row
     * and type to use.
     */
    private void requestRingtonePermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, WRITE_FILES_PERM);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_FILES_PERM)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio457223.this,
                                                new String[]{WRITE_FILES_PERM}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // We don't need an explanation and can just ask for
                // permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_FILES_PERM}, requestCode);

            }
        } else {
            // requestCode selects the ringtone type, while trackType is the row index that
            // setRingtone receives as its position.
            switch (requestCode) {
                case REQ_CODE_RINGTONE:
                    setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_NOTIFICATION_SOUND:
                    setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_ALARM_SOUND:
                    setRingtone(trackType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * statusText is recorded even when the view is missing, so it can still be saved and compared;
     * the view is looked up lazily because onStop and playTrack clear the cached field.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily, like the title, since the view may not exist yet when this is first
     * called.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * If the options menu has not been created yet, the request is remembered in progressPending
     * and setActionResources starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a menu created later does not restart an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Empty and null texts are skipped; one Toast instance is reused so each new message replaces
     * the text of the last one.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service is on this list, so playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean usePause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Only show pause button if it's our playlist
            playButton.setVisibility(usePause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Only show pause button if it's our playlist
            pauseButton.setVisibility(usePause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the list's playback state
     * name and its current index in this activity's private preferences; refreshPlaylistView
     * scrolls back to listIndex. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1) {
            first = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", first);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playbackState.name());
                    int current = playlist.getCurrentIndex();
                    edit.putInt("currentTrack", current);
                }
                edit.commit();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 stands for no color: the control panel keeps its background, and applyThemeColors derives
     * the accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set background of media controls
            LinearLayout controlPanel =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Resolves the active color from the given color, or from the toolbar theme when it is -1; if
     * neither is available the previous activeColor stays. The inactive color equals the active
     * one unless the theme yields its own. Play, pause, prev, next and both times take the active
     * color, while shuffle and repeat start with the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId),
                    activeColor);
        }

        // Set accent color for play pause button and title text
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        // Set accent colors for prev, next
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set colors for shuffle and repeat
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
     * Gate used by receivers, buttons and the seek listener so that only the list this service is
     * playing is controlled from here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    // True if a saved copy of the cached file exists
    private boolean savedFileExists(String path) {
        // False without a cache service or with an empty path; otherwise the cache service turns
        // the stored name into a file path and the file's existence is checked.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Bring the loaded playlist in line with the one the service is playing
    private void syncPlaylistWithService(Playlist newList) {
        // If the service list differs from the old list and belongs to another playlist, nothing
        // is handed over. Otherwise the service's current index is reused for newList when it
        // still points at the service's current item; when it does not, newList is searched for
        // that item and then for its uri. The index is applied only if valid, the service's state
        // is copied, and newList goes to the service.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.logState();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newList.indexOf(curItem);
                            if (index == -1) {
                                index = newList.indexOf(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which the
        // playlist receiver handles.
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.LOAD", null,
                this, Audio457223_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a list built without tracks into the manager's current-playlist slot, then sends the
     * resource array ids and asks the manager to save after expanding. The EXPANDED broadcast
     * later swaps in the manager's current list. The refresh animation starts here and stops on
     * that broadcast or on an expansion error.
     */
    private void expandPlaylist() {
        // Re-expand the playlist
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio457223_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_MALFORMED_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist list = expander.build();
        Audio457223_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457223_track_files);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457223_track_titles);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457223_track_descriptions);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457223_track_types);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Show a progress indicator
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the list into it afterwards, then scrolls to the
     * saved row. Pending autoplay runs only once a service is bound; before that, the service
     * connection runs it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio457223));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
        if (playlist != null && audioService != null) {
            // Plays only if the service is stopped, or paused on another list, so ongoing playback
            // is never interrupted; for example, while another list is playing nothing starts and
            // the request is still dropped.
            if (autoPlayTrack >= 0) {
                // Play the selected track if the player is stopped, or
                // paused on another list
                boolean ourList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ourList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves playFirstPending unchanged, and it stays false.
                if (!playFirstPending) {
                    return;
                }
                // Play the first track if the player is stopped, or
                // paused on another list
                boolean ourList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ourList) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes mean no row, so they are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index, which onContextItemSelected reads back; the info
        // entry is offered only when the row has an item.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Only display ringtone set option if phone device
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets the index on the list even when nothing is played afterwards. It then requires a
     * non-null item from the adapter and a bound service, pushes this list to the service, and
     * sends the play action with the row index, binding through the same intent when not yet
     * bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        // Make sure service is initialized for this playlist
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", index);
        startService(intent);
        // Forces setTrackTitle to look the title view up again.
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Applies the mode to the service, the list and the icon, then stores its name under
     * REPEAT_MODE, which getRepeatMode reads; the repeat button's next tap relies on that stored
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String
            message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the activity's list and the service's list, but only once when both are the same
     * instance, which the service connection arranges when it adopts the service's list. The mode
     * is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String
            message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Avoid shuffling twice if the service uses the same list
                boolean doShuffle = playlist == null || !list.isSameInstance(playlist);
                if (doShuffle) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a list, a valid row, not a live stream,
     * and a phone for ringtones. The first failure shows a toast and returns; otherwise
     * SetRingtoneService gets the item, the list's folder and the type, and reports back by
     * broadcast.
     */
    private void setRingtone(int position, int audioType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // We can't do anything, notify user and return
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(audioType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position)
                ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check whether we're trying to set live stream
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(audioType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneDevice() && audioType == RingtoneManager.TYPE_RINGTONE) {
            // Notify user that ringtone setting not allowed on device
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", audioType);
        startService(intent);
    }

    /**
     * Keeps the share action always visible with its icon, or removes it. The refresh item is
     * cached only when refreshNeeded is set, and any animation that was waiting for it starts now.
     */
    private void setActionResources(Menu optionsMenu) {
        if (shareMenuEnabled) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            // See if we can keep animating the refresh item
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and uses the active color; every other mode
            // resets the drawable and uses the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK gets the repeat-one drawable; ALL_TRACKS and ONE_TRACK use the active
            // color, while OFF and unknown modes use the inactive one.
            switch (mode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the repeat and shuffle modes, separate from the
        // activity-private file that stores the list position.
        return getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default, and valueOf throws on an unknown name. Since
     * valueOf either returns a constant or throws, the fallback chain runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPrefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;
        if (sharedPrefs != null) {
            String repeatStr = sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPrefs != null) {
            String shuffleStr = sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Without a service, or when the service is on another list, it disables the seek bar and
     * shows the no-track state. Otherwise it sets the bar's maximum from the duration, shows the
     * position and total time, posts the progress loop while playing, and installs the seek
     * listener.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return; // Main UI not displayed
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        boolean playing = audioService != null && audioService.hasTrack();
        if (!playing) {
            // Clear progress bar
            seekBar.setProgress(0);
        } else {
            // Make sure max value set with correct time for track length
            int duration = audioService.getDuration();
            // The maximum is set before the progress, so the position is not cut off by the
            // previous track's shorter length.
            seekBar.setMax(duration);

            // The title is refreshed only when none is shown or it reads no-track, so a text
            // already set, such as an error message, is not overwritten.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                // Update track title in text view
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update progress bar and playback time UI
            int time = audioService.getCurrentPosition();
            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTimeText(TimeFormatter.format(time));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Post runnable to update ui in 1 second
                seekBar.postDelayed(progressRunnable, REFRESH_INTERVAL_MILLISECS);
            }

        }
        SeekBar.OnSeekBarChangeListener listener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int
                            progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this list; the time label
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            // Only seek when playing our playlist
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
                };
        seekBar.setOnSeekBarChangeListener(listener);
        // audioService is non-null here because of the early return above.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // The list travels through the manager's static slot rather than the intent, so it is
        // stored before the service starts.
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.SAVE", null,
                this, Audio457223_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio457223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 means a menu item that was not built by
        // onCreateTrackContextMenu, and those go to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Remembers the row and shows the progress dialog; onPrepareDialog starts the actual
            // lookup for pendingItem.
            case MENU_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null) {
                        listItem.type.isLiveStream();
                        pendingItem = listItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_RINGTONE:
                // On API 23 and later without settings access, the system settings screen is
                // visited first and onActivityResult continues with the storage permission;
                // otherwise the storage permission is checked right away.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQ_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQ_CODE_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQ_CODE_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_ALARM_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            String npText = getNowPlayingText(listItem);
                            // An empty text falls back to "listening to" with the app name.
                            if (npText.length() == 0) {
                                String colorStr = AppStrings.getAppName(this, accentColor);
                                npText = getString(R.string.listening_to, colorStr);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, npText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                        // Fresh codes from IdGenerator keep these PendingIntents distinct from
                        // earlier ones; getService with flags 0 would otherwise return an existing
                        // matching PendingIntent carrying its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String trackTitle = listItem.title;
                        // Intent that plays the track once the download completes
                        Intent serviceIntent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", list.id);
                        }
                        serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457223_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", trackTitle);
                        }
                        // Intent to reload the playlist
                        Intent playlistIntent = Audio457223_PlaylistManager.newLoadIntent(this,
                                PLAYLIST_FILENAME);
                        serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise AudioCacheService
                        // receives a DOWNLOAD intent with autoplay turned on and the play intent
                        // attached.
                        if (cacheService != null) {
                            cacheService.download(listItem.uri, false, true, pendingIntent);
                        } else {
                            // Start a service to download it and autoplay afterwards
                            Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    // Live streams and items that are not cacheable are never downloaded.
                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(listItem.uri);
                        } else {
                            // Start a service to download it without autoplay
                            Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CLEAR: {
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_RESTART: {
                // On the current track it seeks to 0 and resets the stored progress; on any other
                // row only the stored progress is reset, which needs the cache service. Rows are
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null) {
                        // Deletes through the bound cache service, or by sending a DELETE intent
                        // to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteItem(listItem.uri);
                        } else {
                            // Start a service to delete the cache file
                            Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", listItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the layout's ad container once the base class signals that ads may
        // load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // Update list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; afterwards it leaves the text
        // visible so a stop never leaves it hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Execute pending request
                    if (pendingRequestCode != -1 && pendingTrackType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio457223_activity_title);
        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
        // id set in that layout.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            View layout = placeholder.inflate();
            if (layout == null) {
                placeholder.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppStrings.getAppNameResId(this);
        }

        // restoringMode is true when a track-info dialog was showing or a lookup was pending,
        // which makes the saved playlist load with a max age of 0.
        boolean restoringMode = false;
        if (savedInstanceState != null) {
            restoringMode = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringMode;
            lastHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringMode = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Get intent and data
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            // Is there an item we should start playing?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is idle, an expandable list is loaded from the saved file and a plain
        // list is built directly from the arrays. While it is busy, no second request is sent: a
        // fresh start only recomputes the flags, and an expansion in progress restarts the
        // animation.
        if (!Audio457223_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio457223_track_types,
                    R.array.Audio457223_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load saved live playlist, or expand it if no saved file
                // found.
                long maxAgeMillis =
                        (showingTrackInfo || restoringMode)
                                ? 0L : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_MALFORMED_ID;
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio457223_track_files,
                        R.array.Audio457223_track_titles,
                        R.array.Audio457223_track_descriptions,
                        R.array.Audio457223_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded =
                        (playlistExpandable =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio457223_track_types,
                                        R.array.Audio457223_track_files));
            }
            if (Audio457223_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the active color come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        setActionResources(menu);

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks the submenu entries that match the stored repeat and shuffle modes;
     * onPrepareOptionsMenu calls it each time the menu opens, so the checks follow button taps.
     */
    private void setAudioResources(Menu optionsMenu) {
        // Setup repeat options
        MenuItem item = optionsMenu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menu = item.getSubMenu();
            if (menu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = menu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = optionsMenu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menu = item.getSubMenu();
            if (menu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = menu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            found = super.onOptionsItemSelected(item);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            found = super.onOptionsItemSelected(item);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                found = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                found = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                found = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            savePlaybackState(); // save any updated list position info
            // Re-expand the playlist
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The service's text is used only when it is real track text, not the no-track
                // message; the item's url is appended after a space.
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                nowPlayingText = getNowPlayingText(item1);
            }

            if (nowPlayingText.length() == 0) {
                String colorStr = AppStrings.getAppName(this, accentColor);
                nowPlayingText = getString(R.string.listening_to, colorStr);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
        } else {
            found = super.onOptionsItemSelected(item);
        }
        return found;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored here, so refreshPlaylistView can scroll back after the list
        // is replaced or the screen recreated.
        savePlaybackState();
        retainingInstance = false;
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

    private boolean isHtmlChanged(String url) {
        // True only for a non-null url that differs from the last one; for example, with lastHtml
        // null any stream uri counts as changed.
        return url != null && !url.equals(lastHtml);
    }

    /** The lookup has finished, so no loading is pending any more. */
    static void clearTrackInfoRequest(Audio457223 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /** The new info is shown from its top. */
    static void resetTrackInfoScroll(Audio457223 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Scrolls an info view that is already built back to its top. */
    static void scrollTrackInfoToTop(Audio457223 activity) {
        // trackInfoView is null until the info dialog is first created.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Clears the pending lookup at once, then on the UI thread dismisses the progress dialog,
     * fills the dialog texts and shows the info dialog, whose fields onPrepareDialog applies. With
     * metadata, a non-empty song title goes after the item title and a blank line, for example
     * "Radio", blank line, "Tune"; status 0 reads offline and any other value online.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Clear getting track info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Display IceCast/ShoutCast metadata
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        int resId = metadata.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online;
                        builder.append(getString(resId));
                        builder.append(lineSeparator);
                        resId = R.string.metadata_current_listeners;
                        String line = getString(resId, metadata.currentListeners, metadata.uniqueListeners);
                        builder.append(line);
                        resId = R.string.metadata_peak_listeners;
                        line = getString(resId, metadata.peakListeners);
                        builder.append(lineSeparator);
                        builder.append(line);
                        resId = R.string.metadata_max_listeners;
                        line = getString(resId, metadata.maxListeners);
                        builder.append(lineSeparator);
                        builder.append(line);
                        resId = R.string.metadata_bitrate;
                        line = getString(resId, metadata.bitrate);
                        builder.append(lineSeparator);
                        builder.append(line);
                        trackInfoShoutcast = builder.toString();
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setAudioResources(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio457223_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load saved playlist, or expand it if no saved file
                // found
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        };
                builder.setPositiveButton(android.R.string.ok, okListener);

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                builder.setOnCancelListener(cancelListener);

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener getCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the running lookup and
                                // removes the dialog, so it is rebuilt fresh next time.
                                if (pendingTask != null) {
                                    // Cancelling the dialog cancels the
                                    // AsyncTask
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };
                progress.setOnCancelListener(getCancelListener);
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skips refilling once the dialog has been closed or before its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title still shows a placeholder rather than a blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);

                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; ScrollView
                            // clamps scrollTo to the current content height, so an earlier call
                            // could land short of the saved position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Stream metadata is fetched only when the uri differs from lastHtml;
                    // otherwise the info is shown at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            // Look up the stream metadata
                            pendingItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new TrackMetadataCallback(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoListener callback = new Audio457223TrackInfoLoadListener(this, item);
                    // Asset paths are prefixed with the list's folder when it has one. If openFd
                    // fails, the pending state is cleared and the info is shown through a posted
                    // task.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String dirName = playlist != null ? playlist.folder : null;
                            if (dirName != null && !"".equals(dirName)) {
                                path = dirName + "/" + path;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(assetFd);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio457223ShowTrackInfoTask(this, item));
                            }
                        }
                        return;
                    }
                    // Create/start the async task
                    LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }
                // With no pending item, for example when the dialog is shown again after its
                // lookup finished, an error task is posted instead.
                if (handler != null) {
                    handler.post(new Audio457223TrackInfoErrorTask(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // Remember the item so track info can be requested again
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if not yet bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for local broadcasts to update UI when audio action occurs
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");

            // Ensures the filter matches all our actions:
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");

            // Ensures the filter matches all our actions:
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Register for playlist broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.ERROR");

            // Ensures the filter matches all our actions:
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio457223_PlaylistManager.isSavingOrExpanding(this)) {
            // Save live playlist
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
    protected void onDestroy() {
        // A lookup still running is cancelled so its result does not reach a destroyed activity.
        if (pendingTask != null) {
            // Cancel the AsyncTask if it is still running
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
}
