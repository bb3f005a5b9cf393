/*
 * Shows a track list under a control bar and drives playback by binding to AudioService and
 * sending it action intents. The playlist is built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio457225_PlaylistManager, whose results return as
 * local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver copies service broadcasts onto
 * the controls only while isPlayingPlaylist says the service plays this activity's list. Track
 * long-press menus set device sounds after permission steps, share text, steer cache downloads and
 * open a track-info dialog fed by background lookups. Binding and receivers start in onStart and
 * end in onStop; shuffle and repeat persist in shared preferences.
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
 * Handles its own control buttons through onClick, and receives row taps and row context-menu
 * building from PlaylistAdapter, which refreshAdapter constructs with this activity passed in for
 * them.
 */
public class Audio457225 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Static, so one checker instance serves every instance of this activity; isParentReachable
    * asks it about the tag "material".
    */
   private static ParentChecker parentChecker = new ParentChecker();

    private static boolean firstLaunch = true;

    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The list shown in the RecyclerView. onServiceConnected swaps in the service's own instance
     * when both describe the same playlist, so later index and state changes are seen by both
     * sides; PlaylistManagerReceiver replaces it with the manager's loaded or expanded list.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track-info dialog (id 2) is open; set by showTrackInfo, cleared by the
     * dialog's OK and cancel handlers, saved in the bundle, and onPrepareDialog only fills the
     * dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState, re-applied
     * after layout in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six texts fill the info dialog's sections; a null or empty value hides that section's
     * heading, divider and text. showTrackInfo always blanks artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; set before showDialog(3) and read by onPrepareDialog
     * to start the lookup. It is parcelled into the bundle so onCreate can tell a lookup was
     * interrupted by recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it with interruption.
     */
    TrackInfoTask pendingTask;
    private AudioCacheListener pendingLoader;
    /**
     * Compared with a track URL in hasNewTrackInfo to decide whether a live stream's info must be
     * fetched again; survives recreation under KEY_LAST_BAD7_HTML.
     */
    volatile String lastTrackInfoHtml;

    /**
     * serviceBound follows the connection callbacks; bindingPending stops onStart and playTrackAt
     * from issuing a second bindService while one is outstanding. onStop clears both, but only
     * when serviceBound is true.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set only through cacheConnection; the cache actions below check it and fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The toolbar refresh item whose action view is expanded while a playlist expansion runs; null
     * before the menu is built or when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when showRefreshAction ran before the refresh item existed, so onCreateOptionsMenu
     * expands the action view once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;

    private int toolbarColor;
    /**
     * Tints start from this fixed value and keep it only if applyThemeColors is given -1 and
     * cannot resolve a toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of onServiceConnected and refreshAdapter runs with both service and playlist
     * present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * One reused Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run there whichever thread posts them.
     */
    private final Handler handler = new Handler();

   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainedForConfigChange;


   /**
    * Last text written by setTrackTitle, kept even when the title view is missing; saved in the
    * bundle and compared with the no_track string to decide whether the title may be overwritten
    * or cleared.
    */
   private String statusText;

   /**
    * Requests playing track 0 once service and playlist are both ready; onCreate always resets it
    * to false.
    */
   private boolean autoPlayPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;


    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Whether the track arrays describe a playlist that needs the playlist manager; governs
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick shows the label when titleBlinkVisible is true and hides it otherwise, then
        // flips the flag, so successive ticks alternate; starting from false, the first tick hides
        // it.
        @Override
        public void run() {
            // The label field is filled lazily by setCurrentTime, so it can still be null when the
            // timer first fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Starts false so the first blink tick hides the time label.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Feature switches, all on here; each gates one context-menu entry and its handler, and
     * shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;

    /**
     * Resource id of the app name, resolved once in onCreate; used for the fallback share text.
     */
    int appCode = -1;

    /**
     * Background cache-state reconciliation task; onStop cancels it when one is set.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * On connection it stores the service, refreshes the controls, restarts the blink if paused on
     * this playlist, reconciles the two playlists, runs any pending auto-play and reapplies the
     * stored shuffle and repeat icons; disconnection only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference whose get can yield null, which is why later uses
            // check audioService.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // If the service holds a non-empty list that isSamePlaylist matches with ours, the
            // service's instance is adopted and given to the adapter; if the service has no list
            // or an empty one, ours is handed over. A different non-empty list is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist itemListFromService = audioService.getPlaylist();
                if (itemListFromService != null && itemListFromService.size() != 0) {
                    if (playlist.isSamePlaylist(itemListFromService)) {
                        playlist = itemListFromService;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(itemListFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play runs here only when a playlist exists; otherwise refreshAdapter picks
                // it up later. Unlike refreshAdapter, this path does not check whether the service
                // is already playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored preference rather than the playlist fields, so they match
            // what onClick and the options menu read.
            Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Defines callbacks for cache service binding
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio457225_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingLoader is dropped with the binding it depended on.
            cacheBound = false;
            pendingLoader = null;
        }
    };


    /**
     * Which sound type is waiting on a permission step (1 ringtone, 2 notification, 3 alarm) and
     * for which row; both return to -1 once the step ends by grant, denial or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457225_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio457225_activity_title);
        ViewStub stubButtons = (ViewStub) findViewById(R.id.music_controls);
        if (stubButtons != null) {
            stubButtons.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its own
            // layout.
            stubButtons.setInflatedId(-1);
            View inflated = stubButtons.inflate();
            if (inflated == null) {
                stubButtons.setVisibility(View.GONE);
            }
        }

        // The fields are null on creation and share this lazy lookup with updatePlayPauseButtons;
        // a layout without these buttons is tolerated.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler, and several later methods
        // dereference recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so content updates
        // skip resizing it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appCode == -1) {
            appCode = AppStrings.getAppNameResId(this);
        }

        boolean loadingPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // True when a track-info lookup was in flight when the previous instance was
            // destroyed.
            loadingPlaylist = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            // Restores the title line at once, before the service reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreation after rotation does
        // not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is idle, the playlist is built or requested now; otherwise a
        // load or expansion from an earlier instance is still running and its broadcast will
        // deliver the list. Only a fresh start recomputes expandability in that case.
        if (!Audio457225_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457225_track_types, R.array.Audio457225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a one-day limit (24 × 60 × 60 × 1000 = 86,400,000 ms) as
                // MAX_AGE_MILLISECS, or 0 when the info dialog was open or a lookup was pending.
                long age = showingTrackInfo || loadingPlaylist ? 0 : 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(age);
            } else {
                // Non-expandable case: the list is assembled synchronously from the four resource
                // arrays with the stored shuffle and repeat modes, and the adapter is filled
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio457225/playlist_884254_495624_457225";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio457225_track_files,
                        R.array.Audio457225_track_titles, R.array.Audio457225_track_descriptions,
                        R.array.Audio457225_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedPlaylistMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // still loading
            if (savedInstanceState == null) {
                // first time activity is being constructed
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio457225_track_types, R.array.Audio457225_track_files);
            }

            // At this point there is no menu yet, so showRefreshAction sets startProgressWhenReady
            // and the spinner appears when onCreateOptionsMenu runs.
            if (Audio457225_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme; onToolbarSwatchReady
        // may later reapply it with a real color.
        applyThemeColors(-1);
    }

    /**
     * Asks Audio457225_PlaylistManager to load the stored JSON playlist within the given age;
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts it listens for.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.action.LOAD",
                null, this, Audio457225_PlaylistManager.class);
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457225_playlist.json");
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.play:
                // Play first makes this activity's playlist the service's, then starts the current
                // index (0 without a playlist) with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the service when it plays this list; otherwise only the
                // local cursor moves and the list is redrawn so the highlighted row follows.
                // Without a playlist the user gets a toast.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE from the stored preference; any
                // non-sequential stored mode switches shuffle off.
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) // shuffle off
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else // shuffle on mode
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step persisted by setRepeatMode
                // with a confirming toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: // repeat off
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // repeat one mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // repeat all mode
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                        default:
                }
                break;
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry appears only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; the notification and alarm entries do not.
        if (ringtoneEnabled && isPhoneCapable() ) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // -1 is a menu item without an id, which cannot come from the track menu because positions
        // start at 0.
        if (position == -1) { // was not a menu item from our context menus
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Sound entries first need the system write-settings permission; once it is held,
            // setSoundWithPermission adds the storage-permission step. The event counts as handled
            // even when the feature flag is off.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                // Share text comes from describeTrack and falls back to the app name when empty; a
                // missing playlist or item gives a toast and no share.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appCode));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Both groups start the chosen row the same way a row tap does.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; otherwise the event is consumed without effect.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                // For the playing row it seeks the service to 0 and clears cached progress; for
                // another row it only clears cached progress, which needs the cache service bound.
                // The list redraws only when one of these ran.
                if (audioService != null && playlist != null) {
                    boolean shouldRefreshPlaylist = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        }
                        shouldRefreshPlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        shouldRefreshPlaylist = true;
                    }
                    if (shouldRefreshPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 11:
                // Download-and-play applies only to cacheable, non-live items; others fall through
                // to the final return true.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntent.getService with flag 0 returns an existing one for an
                        // equal intent and code and keeps its old extras.
                        int requestCode = IdGenerator.next();
                        String url = item.uri;

                        Playlist itemPlaylist = this.playlist;
                        String title = item.title;

                        // The play intent names the row, the playlist id and the manager's action
                        // prefix, with the title added only when non-empty, so whoever fires it
                        // tells the service exactly what to play.
                        Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", position);
                        intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", itemPlaylist.id);
                        }

                        String playlistManagerPrefix = Audio457225_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", title);
                        }

                        // A second PendingIntent wraps the manager's load request for the same
                        // JSON file and rides inside the play intent; it also gets its own request
                        // code.
                        Intent loadIntent = Audio457225_PlaylistManager.createLoadIntent(this, "Audio457225_playlist.json");

                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);

                        intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY true
                            // and the play PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(url, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", url);
                                serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            // A null PendingIntent means the play request could not be built; the
                            // user is told and the event is still consumed.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                // Download only: the same cacheability test as above, with AUTOPLAY false and no
                // play intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the group falls through.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deleting uses the bound service when present, else a DELETE intent that starts
                // it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.vellelor.westlifefullalbum.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            case 6:
                // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the lookup, so the request follows the dialog's lifecycle.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the request so the permission callbacks can finish it. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale or requests at once and returns, and
     * onRequestPermissionsResult continues with the same code; with the permission it maps 1, 2
     * and 3 to ringtone, notification and alarm and clears the pending pair.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Show an explanation to the user; after the user
                    // sees the explanation, request the permission.
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    switch (whichButton) {
                                        case Dialog.BUTTON_POSITIVE:
                                            // The request code is the pending sound type, so the
                                            // permission result can tell which sound to set.
                                            ActivityCompat.requestPermissions(Audio457225.this,
                                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                            break;
                                        case Dialog.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });

                } else { // no explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
                return;
            }

            switch (requestCode) {
                case 1:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
    }

    /**
     * Shuffle on keeps whatever drawable the button has and tints it with the primary color; every
     * other mode restores the plain drawable in the muted secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, shuffling each when
     * turning shuffle on; a service list that is the same instance as ours is not shuffled twice.
     * The mode is committed synchronously under PLAYLIST_MODE, and a toast appears only for a
     * non-empty message, so menu calls passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylists = playlist != null ? !servicePlaylist.isSameInstance(playlist) : true;
                if (differentPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat-one swaps in its own drawable; OFF and ALL_TRACKS use the plain repeat drawable,
     * tinted secondary for off and primary for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: // repeat off
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK: // repeat one
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: // repeat all
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int thisTextColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(thisTextColor);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode before the local list, the icon is updated, and the choice is
     * committed under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener that switches on which button was pressed; dismissing
     * by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing state is honoured only when the service plays this list, so another playlist
     * playing leaves the play button shown. When both buttons exist, exactly one of them is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION, -1, becomes 0) plus playback state and
     * current index in this activity's private preferences; refreshAdapter reads listIndex back to
     * restore the scroll. Nothing is stored without a layout manager.
     */
    private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view is absent, so saved state and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, the item is valid, it is not a live
     * stream, and telephony exists when setting a ringtone; each failure gives a toast naming the
     * sound type. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForItem(final int itemIndex, final int sound) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && (sound == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", sound);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Treats the device as a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE, so
     * a missing service counts as phone-capable.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }
        return isPhone;

    }

    /**
     * Bundle keys for the state written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Polls the service once a second: each run updates the seek bar and current-time label, then
     * reposts itself only while isPlaying is true, so pausing or stopping ends the chain. A
     * position of -1 shows 0:00, and the seek bar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String formatted = formatTrackTime(seekPosition);
                        setCurrentTime(formatted);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Delegates to TimeFormatter; the same value drives the seek bar, so the labels and the
     * progress share units.
     */
    private static String formatTrackTime(int seconds) {
        return TimeFormatter.format(seconds);
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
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
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Records the pending sound, then asks the user before opening the system write-settings
     * screen for this app's package with request code 50; onActivityResult rechecks the permission
     * and resumes. The negative button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.vellelor.westlifefullalbum"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so the
     * controls never show another playlist's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
                intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant and NullPointerException for a missing one.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button and zeroed progress before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clears the title after stopping, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current-time label;
                    // Playing and Preparing stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String formatted = formatTrackTime(pos);
                    setCurrentTime(formatted);
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; real text arriving while the service
                // is stopped becomes an empty title, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Playback has been stopped. Clear the now-playing title.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the service and our list both exist and isSamePlaylist matches them; most UI
     * updates and service commands are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up afresh because onStop drops it; without a seek bar nothing else is
     * updated. When the service plays our list the bar, times and title follow the service;
     * otherwise everything resets to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's maximum is the track duration, so values from getCurrentPosition and
                // POSITION_CHANGED map straight onto it.
                int maxDuration = audioService.getDuration();
                seekBar.setMax(maxDuration);
                // The service's title is taken only when none has been shown or the title reads
                // no_track, so error text set by broadcasts is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String formatted = formatTrackTime(seekPosition);
                    setCurrentTime(formatted);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String formatted;
                if (duration != -1) {
                    formatted = formatTrackTime(duration);
                } else {
                    formatted = "0:00";
                }
                setTotalTime(formatted);

                // Starts the once-a-second progress polling only when actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every refresh. User drags seek the service only while
            // it plays our list, but the time label always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTrackTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // audioService is non-null in this branch, checked above.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** The lookup has finished, so no loading is pending any more. */
    static void clearTrackInfoRequest(Audio457225 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /** The new info is shown from its top. */
    static void resetTrackInfoScroll(Audio457225 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** Scrolls an info view that is already built back to its top. */
    static void scrollTrackInfoToTop(Audio457225 owner) {
        // trackInfoView stays null until dialog 2 has been created.
        if (owner.trackInfoView != null) {
            owner.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work through the handler so it runs
     * on the main thread. There it removes the progress dialog, builds the texts, resets the
     * scroll, marks the dialog as showing and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // Metadata counts only when it is not the shared empty instance, compared by
                    // reference. For an item titled "Radio" and a song title "Live", the title
                    // becomes "Radio", two line separators, then "Live"; an empty song title
                    // leaves just "Radio".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // Online or offline status, current and unique listeners, peak, maximum
                        // and bitrate each take one line of the stream statistics text.
                        shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }


    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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


    /**
     * Moves the local cursor first, then takes the item from the adapter; only with an item and a
     * service does playback start. The service gets our list and a play intent for the index, and
     * the title view cache is dropped so setTrackTitle looks it up again. Without a binding the
     * same intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio457225.this, audioService.getClass());
            intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row
     * savePlaylistState stored. Pending auto-play is settled only with both service and playlist
     * present: autoPlayTrack 2 with the service stopped plays row 2, while with this list paused
     * it is dropped, since autoPlayTrack is reset either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457225));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // if we are waiting for the AudioService and playlist to be in sync
            // so that we can start playing a track, do that now.
            if (autoPlayTrack >= 0) {
                boolean syncing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only while the service is stopped, or when it is paused on a
                // different playlist. It never interrupts a paused track from this same playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !syncing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and nothing pending, there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean syncing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !syncing)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Cancels an in-flight info lookup with interruption and drops the service reference before
     * the base class tears down.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastTrackInfoHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (menuItemShuffleMode != null) {
            SubMenu subMenu = menuItemShuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                int selectedOption = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ?
                        R.id.shuffle_mode_off
                        :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(selectedOption);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem menuItemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (menuItemRepeatMode != null) {
            SubMenu subMenu = menuItemRepeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int selectedOption = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedOption = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedOption = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedOption = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(selectedOption);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share); // remove share menu option
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section shows its heading, divider and text together when its value is
                    // non-empty, and hides all three otherwise.
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is restored in a posted runnable so it runs after
                                // layout, when the text's height is known; it only happens when a
                                // description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch page content only when the URL differs from
                    // lastTrackInfoHtml; otherwise the dialog opens with empty metadata straight
                    // away.
                    if (item.type.isLiveStream()) {
                        if (hasNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            HtmlFetchTask.ItemCallback listener = new Audio457225ItemCallback(this, item);
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                            pendingTask = htmlFetchTask;
                            htmlFetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else { // not a live stream
                        pendingItem = item;
                        TrackInfoListener listener = new Audio457225TrackInfoListener(this, item);
                        // Bundled assets are opened from the playlist folder when it is non-empty:
                        // folder "music" and uri "a.mp3" give "music/a.mp3". A failed open clears
                        // the pending lookup and posts Audio457225ShowTrackInfoRunnable for the
                        // item.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio457225ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other files are read from their URI by LocalTrackInfoTask.
                            LocalTrackInfoTask trackInfoTask = new LocalTrackInfoTask(listener);
                            pendingTask = trackInfoTask;
                            trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item the error runnable is posted instead of a lookup.
                    if (handler != null) {
                        handler.post(new Audio457225TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // Sharing prefers the service's current title and URL; without a service track it
                // describes the local current item; an empty result falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appCode));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records that it should be
     * expanded once the menu is created.
     */
    private void showRefreshAction() {
        boolean didAnimate = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            didAnimate = true;
        }
        startProgressWhenReady = !didAnimate;
    }

    /**
     * Collapses the refresh action and drops any deferred request so a later menu build does not
     * restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered only when its field is null, so a repeated onStart
            // without onStop does not register twice.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio457225_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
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
        // Only trackTitleView and seekBar are cleared; currentTimeView and the buttons keep their
        // references.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * The intent carries only the file name, so the list itself is handed to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.action.SAVE",
                null, this, Audio457225_PlaylistManager.class);
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457225_playlist.json");
        Audio457225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }


    /**
     * Seeds the manager with an expander-built list carrying the stored modes, passes the four
     * resource array ids and the JSON file name, and asks it to save after expanding; the spinner
     * stays until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio457225_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio457225/playlist_884254_495624_457225";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio457225_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457225_track_files);
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457225_track_titles);
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457225_track_descriptions);
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457225_track_types);
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457225_playlist.json");
        serviceIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio457225_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Acts only once the time label has been looked up; it stops the timer and forces the label
     * visible so it is not left hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the title, then album, artist and year in parentheses, then the URL when hasUrl is
     * true, wrapped in the listening_to string. Title "Song", album "A", no artist and year "1999"
     * give "Song (A, 1999)". With no title the raw URI alone is used; a null track passes an empty
     * text.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        if (track != null) {
            String title = track.title;
            if (title == null || title.length() <= 0) {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = track.uri;
                }
            } else {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String params = "";
                    if (hasAlbum) {
                        params += album;
                        if (hasArtist) {
                            params += ", " + artist;
                        }
                        if (hasYear) {
                            params += ", " + year;
                        }
                    } else if (hasArtist) {
                        params += artist;
                        if (hasYear) {
                            params += ", " + year;
                        }
                    } else if (hasYear) {
                        params += year;
                    }
                    trackDescription = title + " (" + params + ")";
                } else {
                    trackDescription = title;
                }
                if (track.hasUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * True only for a non-null URL different from lastTrackInfoHtml; a null URL counts as already
     * known.
     */
    private boolean hasNewTrackInfo(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastTrackInfoHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Also called by PlaylistCacheTask on its background thread; needs the bound cache service, a
     * non-empty name and an existing file at the path the service reports.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, (requestCode == 1) ? RingtoneManager.TYPE_RINGTONE :
                            (requestCode == 2) ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout bottomSheet = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * The primary tint is the given color or, for -1, the contrast color of the toolbar theme; the
     * secondary is a muted theme color when the theme resolves, else equal to primary. Main
     * controls and labels get primary; shuffle and repeat get secondary until their update methods
     * re-tint them by mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int color = ThemeUtils.getThemeColor(this, resId);
                primaryColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int color = ThemeUtils.getThemeColor(this, resId);
            secondaryColor = ThemeUtils.getMutedColor(color, primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView rewind = (ImageView) findViewById(R.id.prev);
        if (rewind != null) {
            rewind.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forward = (ImageView) findViewById(R.id.next);
        if (forward != null) {
            forward.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Runs off the main thread and reads the owner's fields directly, so owner must be set before
     * execute. It walks the playlist and brings each cache record in line with settings, disk and
     * playback, returning whether anything changed; cancellation is checked once per item.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio457225 owner;

        @Override
        protected final Object doInBackground(Object[] urls) {
            boolean listChanged = false;
            Playlist currentPlaylist = owner.playlist;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean keepSaved = CacheSettings.isSaveEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service: unsaved downloaded records become saved or reset, saved records
                // lose the flag when saving is off or the file is gone, queued ones download under
                // auto-download, stale playing or streaming marks become STOPPED, and the
                // service's current item gets STREAMING, PLAYING or PAUSED.
                if (owner.audioService != null) {
                    boolean currentTrack = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, comparing against an empty item keeps
                    // every row from matching as current.
                    AudioItem audioItem = currentTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = owner.playlist.size();

                    for (int i = 0; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean sameAsAudioItem = item.isSameAs(audioItem);
                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (!cacheItem.saved) {
                                // A downloaded record becomes saved only with saving enabled and
                                // its file present; otherwise its state returns to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldBeSaved = keepSaved && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (shouldBeSaved) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            } else {
                                // check to verify that item is in cache
                                boolean mustUnSave = !(keepSaved && owner.isCachedFileAvailable(cacheItem.fileName));
                                if (mustUnSave) {
                                    owner.audioCacheService.setItemSaved(url, false);
                                    listChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadItem(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currentTrack || !sameAsAudioItem)) {
                                // A record still marked playing or streaming is stopped unless it
                                // is the current item of the list the service plays.
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        if (currentTrack && sameAsAudioItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // process only the items that are already in the cache
                    int listSize = owner.playlist.size();
                    // Without a service only the saved-flag reconciliation runs, and records that
                    // are neither saved nor downloaded are skipped.
                    for (int i = 0; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (!cacheItem.saved) {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean shouldBeSaved = keepSaved && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (shouldBeSaved) {
                                    owner.audioCacheService.setItemSaved(url, true);
                                } else {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            } else {
                                // check to verify that item is in cache
                                boolean mustUnSave = !(keepSaved && owner.isCachedFileAvailable(cacheItem.fileName));
                                if (mustUnSave) {
                                    owner.audioCacheService.setItemSaved(url, false);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Turns playlist manager broadcasts into UI updates. Loaded and expanded results replace the
     * playlist, reapply the stored modes, sync the service and rebuild the list; a failed load
     * triggers expansion; expansion results and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistWasPlaying;

            if ("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Counts as playing when the service has no list or its list matches ours, and
                // must be computed before playlist is replaced.
                playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist expandedPlaylist = Audio457225_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter swaps lists; a loaded list is then
                    // sent back to the manager to save under the same file name.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            if ("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist expandedPlaylist = Audio457225_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                Audio457225.this.hideRefreshAction();
                return;
            }

            if ("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only an
                    // expanding error needs the spinner hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio457225.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands newPlaylist to the service while keeping its place. A service list of a different
     * playlist is left untouched; for the same playlist with different content the current index
     * is recomputed, and the playback state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.logState();
            // Compares against the field playlist, which both callers have just set to
            // newPlaylist.
            if (!serviceList.isEqualTo(playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Update the current index of the new playlist from the service's current item
                int currentIndex = serviceList.getCurrentIndex();
                // The service's index is kept if it still points at the service's current item;
                // otherwise the item is searched in the new list, first as an item, then by URI.
                // Found at 5 gives index 5; not found gives -1, which isValidIndex rejects,
                // leaving the new list's index unchanged.
                if (currentIndex == -1 || !AudioItem.areEqual(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        currentIndex = newPlaylist.indexOf(current);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOf(current.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws on an unknown stored name
     * rather than returning null, so the fallback chain applies only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * One named preferences file shared with any code that opens the same name, unlike the
     * per-activity preferences used by savePlaylistState.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences sp = getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Same pattern for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

}
