/*
 * Runs a music-player screen: a track list, transport buttons, a seek bar, shuffle and repeat
 * toggles, and per-track context actions such as setting a ringtone, sharing, caching and showing
 * track info. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Audio457219_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a
 * new playlist, a sync with AudioService and a list refresh. AudioService is bound in onStart and
 * unbound in onStop; commands reach it as start intents, and its broadcasts drive the buttons,
 * seek bar and blinking time. Shuffle and repeat choices persist in a named preferences file.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio457219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * Each of these codes serves three roles: the context-menu group id of the matching sound
     * action, the permission request code passed to requestPermissions, and the value kept in
     * pendingPermissionType. setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3
     * to the sound types 1, 2 and 4, which getSoundTypeName names as ringtone, notification sound
     * and alarm sound.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Both hold -1 when no sound-setting request is pending. They are filled before a permission
     * dialog or the settings screen opens, because the answer arrives later in a separate callback
     * (onActivityResult or onRequestPermissionsResult) that still needs the track index. Every
     * cancel, refusal or completion resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarSwatchColor;
    /**
     * Stays -1 until onCreate resolves the app-name resource; share actions pass it to
     * AppStrings.getAppName when no track text is available.
     */
    private int appNameResId = -1;
    /**
     * onStart overwrites this from PodcastPreferences, so STREAM holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Intent extra carrying a track index to play on launch; it is read only when the activity
     * starts without saved state, so a rotation does not replay it.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys for the instance-state bundle; each names one field written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LOADING_TRACK = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_OPEN = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Name of the playlist file; the same name goes into the LOAD, EXPAND and SAVE intents and
     * into the reload intent built for download-then-play, so all of them refer to one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio457219_playlist.json";
    /**
     * Named SharedPreferences file holding PREF_PLAYLIST_MODE and PREF_REPEAT_MODE as enum names.
     * It is separate from the activity's own getPreferences file, which holds the list scroll row
     * and playback state.
     */
    private static final String PLAYER_PREFERENCES_FILENAME = "com.vellelor.westlifefullalbum.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Contents of the track-info dialog (dialog 2). showTrackInfo writes them, onPrepareDialog
     * reads them, and the bundle round-trips them so an open dialog can be refilled after
     * recreation; trackInfoScrollY keeps the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running or about to run. It is saved under KEY_LOADING_TRACK so
     * onCreate can tell that a lookup was interrupted, and cleared once the result is shown, the
     * lookup is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can stop it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with a live stream's uri in hasNewBadHtml before an HTML fetch starts; volatile so
     * a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; it decides whether onStop saves the playlist and onRestart reloads it, and through
     * needRefreshAction whether the refresh item stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the bound service and the playlist are
     * available; onServiceConnected and refreshPlaylistAdapter each consume and clear it.
     */
    private boolean autoPlayFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Switches for the context-menu sound and share entries, each checked both when the menu is
     * built and when an entry is chosen; shareIconEnabled decides whether the share action stays
     * in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Refresh action item; null while the options menu is not built or when the refresh item was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while a refresh animation was requested but could not start because
     * refreshMenuItem did not exist yet; onCreateOptionsMenu starts it then. needRefreshAction
     * says whether the refresh item belongs in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and the bundle
     * preserves it across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static final String BROADCAST_PREFIX = "com.vellelor.westlifefullalbum";
    /**
     * Playlist shown by this screen. It can be the very object the service holds:
     * onServiceConnected adopts the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    /**
     * One toast reused for every message, so a new message replaces the text on screen instead of
     * queueing a second toast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for active (primary) and inactive (secondary) controls; applyToolbarTheme overwrites
     * both in onCreate, primaryTint only when a color can be resolved.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBinding turns true as soon as bindService is called, before the connection arrives,
     * so onStart does not bind twice; serviceBound turns true in onServiceConnected. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheListener cacheListener;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text given to setTrackTitle. It survives recreation through the bundle and lets
     * updatePlaybackUi and the receivers tell whether the label still reads no_track.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run there and can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback is paused and stopped by resetBlinking; each tick flips the
     * current-time label so the paused position blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation read in onCreate; -1 when the display could not be read.
     */
    private int lastRotation = -1;
    /**
     * Track index to auto-play once service and playlist are ready, -1 for none; filled from the
     * launch intent.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound to AudioService from onStart and from playTrackAt. The connection callback runs the
     * steps that need both the service and the playlist, since either one may become available
     * first.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to LocalBinder and serviceRef yields the service; audioService
            // may still be null if get() returns null, which is why the later steps test it.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist when the screen binds gets the blinking
            // time at once, as the Paused broadcast would give it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists: an empty service receives this screen's; when both are
            // the same playlist, the screen switches to the service's instance; a different
            // playlist in the service is left alone and the screen keeps its own.
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here both sides share one Playlist object, so an index change made by
                    // either is seen by the other.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The list adapter switches to the shared instance too, so its highlighting
                    // follows the service.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits for this moment because before binding there is no service to
                // receive the play intent. An explicit track index wins over playing the first
                // track, and both flags are cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    playTrackAt(0);
                    autoPlayFirstPending = false;
                }
            }
            // Indicators follow the stored preferences rather than the service, so they show the
            // user's last choice.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service switches to the shared cache file and folds this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio457219_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * Ticks once a second while the service reports playing. Each run copies the position into the
     * seek bar and time label and reschedules itself only if still playing, so it stops by itself
     * after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text shared for a track: the title, then in parentheses whichever of artist,
     * album and year are non-empty, joined by commas, then the uri when the item has a url. Title
     * Song, no artist, album Best and year 1999 give Song (Best, 1999). An empty title makes the
     * uri alone the description, and a null item leaves it empty. The result is formatted into the
     * listening_to string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For items that have a title, the uri is appended only when the item has a url.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                description = title;
            }
        }
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Sets a ringtone, notification or alarm sound once write-settings access is known. Without
     * storage permission it asks for it, first explaining through a confirm dialog when the system
     * says a rationale is due; the request code equals permissionType so
     * onRequestPermissionsResult can continue with pendingItemIndex. With permission already held
     * it starts the service at once.
     */
    private void setSoundWithPermission(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 and -2 are the dialog's positive and negative buttons; only OK goes
                        // on to the system prompt, anything else drops the pending request.
                        switch (which) {
                            case -2:
                                Audio457219.this.pendingPermissionType = -1;
                                Audio457219.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                // Uses the stored type, which equals permissionType here because
                                // it was set on entry.
                                ActivityCompat.requestPermissions(Audio457219.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio457219.this.pendingPermissionType);
                                return;
                            default:
                                Audio457219.this.pendingPermissionType = -1;
                                Audio457219.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio457219.this.pendingPermissionType = -1;
                        Audio457219.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt opens directly; the pending fields stay
            // set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Permission is already held: request type 3 becomes sound type 4 (the alarm type in
        // getSoundTypeName), and the pending request is cleared because no callback will follow.
        switch (permissionType) {
            case 1:
                startSetRingtoneService(itemIndex, 1);
                break;
            case 2:
                startSetRingtoneService(itemIndex, 2);
                break;
            case 3:
                startSetRingtoneService(itemIndex, 4);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing maxAgeMillis along.
     * PlaylistManagerReceiver answers PLAYLIST_LOADED by taking the manager's playlist and
     * PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.action.LOAD", null, this, Audio457219_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** The lookup has finished. */
    void clearTrackInfoTask() {
        this.trackInfoLoader = null;
    }

    /** The new info is shown from its top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored on recreation. */
    void clearTrackInfoItem() {
        this.pendingTrackItem = null;
    }

    /**
     * Shows a finished lookup. The task fields are cleared immediately, so a recreation from here
     * on does not restart the lookup, while the dialog work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    // Removing progress dialog 3 discards it, so the next showDialog(3) builds a
                    // fresh one and onPrepareDialog starts a new lookup.
                    Audio457219.this.removeDialog(3);
                    // Both null and the TrackMetadata.empty() value mean no statistics: only the
                    // item title is shown and the trackInfoShoutcast section hides.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio457219.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // The song title goes under the item title after a blank line: item
                            // Radio One and song Tune give Radio One, two line separators, then
                            // Tune.
                            Audio457219.this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
                        } else {
                            Audio457219.this.trackInfoTitle = audioItem.title;
                        }
                        // Statistics lines in order: online or offline (a non-zero status counts
                        // as online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        sb.append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property);
                        sb.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)})).append(property);
                        sb.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)})).append(property);
                        sb.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)})).append(property);
                        sb.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)}));
                        shoutcastInfo = sb.toString();
                    }
                    Audio457219.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those three sections.
                    Audio457219.this.trackInfoArtist = "";
                    Audio457219.this.trackInfoAlbum = "";
                    Audio457219.this.trackInfoYear = "";
                    Audio457219.this.trackInfoDescription = audioItem.description;
                    Audio457219.this.trackInfoScrollY = 0;
                    Audio457219.this.showingTrackInfo = true;
                    Audio457219.this.showDialog(2);
                    Audio457219.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Selects index in the playlist and asks the service to play it. The item is read from the
     * adapter; when the adapter has none there or the service is null nothing is sent, though the
     * playlist index has already moved. If the service is not bound yet, the same intent also
     * binds it and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(BROADCAST_PREFIX + ".extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // write the service's now-playing text over any older status.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Both buttons share onClickListener, so listeners tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist; otherwise play shows. 8 and 0 are GONE and VISIBLE, so exactly one of the pair
     * takes space. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (!playing || !isPlayingCurrentPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(0);
        } else {
            this.pauseButton.setVisibility(8);
        }
    }

    // True if the uri is not the one last recorded as bad.
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Opens the system screen that grants this package write-settings access, with request code
     * 50; onActivityResult re-checks access and resumes through setSoundWithPermission. Refusing
     * or cancelling the explanation dialog drops the pending request.
     */
    private void requestWriteSettingsThenSetSound(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio457219.this.pendingPermissionType = -1;
                        Audio457219.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.vellelor.westlifefullalbum"));
                        Audio457219.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio457219.this.pendingPermissionType = -1;
                        Audio457219.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio457219.this.pendingPermissionType = -1;
                Audio457219.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looked up on first use and cached; unlike trackTitleView and seekBar, onStop does not reset
     * this cache.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Colors the player controls. A color of -1 asks for the toolbar theme's primary color; if the
     * theme attribute is missing, primaryTint keeps its previous value. secondaryTint starts equal
     * to primaryTint and becomes the theme's inactive variant when the theme exists. Transport
     * buttons, title and time labels take primaryTint; shuffle and repeat take secondaryTint,
     * which their indicator methods later override per mode.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.primaryTint = color;
            }
        } else {
            this.primaryTint = color;
        }
        this.secondaryTint = this.primaryTint;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), this.primaryTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryTint);
        }
    }

    /**
     * Runs the checks before SetRingtoneService starts and reports each failure with a long toast
     * (1): external storage must be mounted, a playlist and a valid item must exist, the item must
     * not be a live stream, and a ringtone (type 1) needs a device with a phone radio. The service
     * gets the item, the playlist folder and the type; SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void startSetRingtoneService(int itemIndex, int soundType) {
        AudioItem audioItem;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), 1).show();
        } else if (this.playlist != null) {
            if (this.playlist.isValidIndex(itemIndex)) {
                audioItem = this.playlist.getItem(itemIndex);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), 1).show();
                } else if (!isPhoneCapable() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws for any other value; the
     * callers shown pass only these three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Records text in statusText even when the view cannot be found, so later checks against
     * no_track see what was meant for the label.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A playlist built without
     * addTracks, carrying the saved modes, goes into the manager's static slot first, then the
     * EXPAND intent names the arrays and asks for a save afterwards. The refresh animation runs
     * until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457219_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio457219/playlist_884254_495624_457219";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio457219_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457219_track_files);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457219_track_titles);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457219_track_descriptions);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457219_track_types);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list: the first call creates the adapter, later calls
     * swap its playlist. The list scrolls back to the listIndex stored by savePlaybackState.
     * Pending auto-play is honored only when the service is stopped, or paused on a different
     * playlist, so it never interrupts playback running or paused on this list.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio457219));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // listIndex defaults to 0, the top of the list, when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Example: autoPlayTrack 3 with the service paused on this same playlist plays
            // nothing, yet autoPlayTrack still becomes -1, so the request is dropped rather than
            // retried.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing pending, so return before touching the flags.
                if (!this.autoPlayFirstPending) {
                    return;
                }
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayFirstPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES_FILENAME, 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. While the preferences object exists this
     * returns the stored value or OFF, so the playlist and service fallbacks apply only when
     * getSharedPreferences gives null. A stored string that is no RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(playerPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL, with the same valueOf rule for unknown
     * names.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(playerPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), the playlist's playback
     * state name and its current index in the activity's own preferences. commit writes
     * synchronously, so the values are stored before the screen pauses or the playlist is rebuilt.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        SharedPreferences.Editor edit;
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (!(preferences == null || (edit = preferences.edit()) == null)) {
                edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True when the service exists and holds the same playlist as this screen, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means the device cannot take calls, so ringtone actions
     * are withheld; a missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the item exists and then clears
     * refreshInProgress; otherwise the flag stays true so onCreateOptionsMenu starts the animation
     * once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.refreshInProgress = pending;
    }

    /**
     * Also cancels a deferred start, since refreshInProgress is cleared.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Brings the player UI in line with the service. The seek bar is looked up again each time
     * because onStop drops it. When the service is absent or on another playlist, everything
     * resets to idle and the list redraws. Otherwise the seek bar is enabled, sized to the
     * duration and positioned, the one-second updater is scheduled while playing, a seek listener
     * is attached and the play/pause pair updated.
     */
    private void updatePlaybackUi() {
        String currentTime;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it was never set, was reset by playTrackAt,
                    // or still reads no_track, so an error message already on the label is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    // -1 from getDuration means unknown and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist; the time
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio457219.this.audioService != null) {
                            if (Audio457219.this.isPlayingCurrentPlaylist()) {
                                Audio457219.this.audioService.seekTo(progress);
                            }
                            Audio457219.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes into the manager's static current-playlist slot before the SAVE intent
     * starts, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.action.SAVE", null, this, Audio457219_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio457219_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time label visible, so it is not left hidden mid-blink; does
     * nothing until currentTimeView has been looked up.
     */
    private void resetBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryTint; SEQUENTIAL and any other mode
     * restore the shuffle icon in secondaryTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, shuffling
     * each when the mode is SHUFFLE, then updates the indicator, stores the mode name and shows
     * message if any. When both references are one instance, the service copy is not shuffled
     * again, so a shared list is shuffled once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        SharedPreferences.Editor edit;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.isSameInstance(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null && (edit = playerPreferences.edit()) != null) {
            edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
            edit.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in primaryTint,
     * ALL_TRACKS the repeat icon in primaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies repeatMode to the service first and then to this playlist, updates the indicator,
     * stores the mode name in the player preferences and shows message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences.Editor edit;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null && (edit = playerPreferences.edit()) != null) {
            edit.putString(PREF_REPEAT_MODE, repeatMode.name());
            edit.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False while the cache service is not bound or the name is empty; otherwise true only if the
     * cached file exists at the service's path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // A service with no playlist skips the index carry-over and simply receives
            // newPlaylist below.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service's playlist isEqualTo this screen's, the index is not carried.
                // Otherwise it is carried only for the same playlist: the service's own index if
                // its item matches the service's current item, else the current item's position in
                // newPlaylist, found by item and then by uri. Service index -1 with the current
                // item at position 5 gives 5; no match gives -1 and the new index is left alone.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on a different playlist: return without handing it
                        // newPlaylist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so it reads as playing or
                // paused like the list it replaces.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackClicked(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id names the action and its
     * item id is the track index, which onContextItemSelected reads back. Track info (group 6)
     * appears only for a non-null item, ringtone also needs a phone-capable device, and the other
     * entries follow their enable flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a menu, under a generic header.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(REQUEST_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(REQUEST_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(REQUEST_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457219_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks reachability of the parent screen with the shared static parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetSound. The
     * result code is not consulted; access is checked again directly. With access and both pending
     * values set the sound flow continues; without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionType == -1 || this.pendingItemIndex == -1)) {
                    setSoundWithPermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }
        // The superclass still receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and sends
     * the play action with the current index, or 0 without a playlist. Previous and next go to the
     * service only when it holds this playlist; otherwise they just move this playlist's selection
     * and redraw the list, without starting playback. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra(BROADCAST_PREFIX + ".extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(BROADCAST_PREFIX + ".extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service holds this playlist, so it moves the playback itself.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The next shuffle mode is chosen from the stored preference, so the toggle
                // follows what the indicator shows.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getSavedRepeatMode()) {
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
     * Dispatches a context-menu choice by group id, with the item id as the track index; -1 means
     * no track and goes to the superclass. Sound actions take the direct path when write-settings
     * access is held and the explanation path otherwise. Groups 1 to 4 return true even when their
     * flag is off or no share intent was built, because they break to the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case REQUEST_SET_RINGTONE:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSetSound(REQUEST_SET_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSetSound(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSetSound(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                    return true;
                }
                break;
            // Shares buildTrackDescription for the item, or the app name when that text is empty,
            // as plain text through ACTION_SEND.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildTrackDescription(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppStrings.getAppName(this, this.appNameResId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info: records the item and opens progress dialog 3, whose onPrepareDialog
            // starts the lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play: a PendingIntent for AudioService's PLAY action, carrying the
            // track index, playlist id, manager prefix, title and a PendingIntent that reloads
            // this playlist file, goes to the cache download with autoplay on. Fresh IdGenerator
            // request codes matter because with flags 0 a matching existing PendingIntent is
            // returned with its old extras. Without a bound cache service the request goes as a
            // DOWNLOAD start intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio457219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio457219_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download only, with autoplay off; the same cacheable and non-live checks apply.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when this playlist is the service's and itemId is
            // its current track, so a long-press on another row does not pause or stop the playing
            // one.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Resets stored progress to 0: for the current track it also seeks the player to 0,
            // while for other tracks it needs the bound cache service. The list redraws only if
            // something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, then obtains the playlist. If the playlist manager is already loading or
     * expanding, no new request is sent and the broadcast from that work supplies the playlist.
     * Otherwise an expandable playlist is loaded from file, and a plain one is built straight from
     * the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio457219_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            viewStub.setInflatedId(-1);
            // A null inflate result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that its size does not depend on adapter contents, so updates skip
        // re-measuring it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppStrings.getAppNameResId(this);
        }
        // Track-info fields and flags come back from the bundle written by onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(KEY_TRACK_INFO_OPEN);
            this.lastBadHtml = bundle.getString(KEY_LAST_BAD_HTML);
            // A non-null item means a track-info lookup was interrupted by the recreation.
            this.pendingTrackItem = (AudioItem) bundle.getParcelable(KEY_LOADING_TRACK);
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            } else {
                restoringTrackInfo = false;
            }
            this.trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The restored title text goes back on the label at once.
            this.statusText = bundle.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // A restored true here replays a deferred refresh animation in onCreateOptionsMenu.
            this.refreshInProgress = bundle.getBoolean(KEY_START_PROGRESS);
            this.needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not repeat the
        // auto-play.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so no first-track request carries over from an earlier
        // instance.
        this.autoPlayFirstPending = false;
        if (!Audio457219_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio457219_track_types, R.array.Audio457219_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 when track info was showing or being fetched, otherwise
                // 86,400,000 ms, one day.
                loadPlaylist((this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio457219/playlist_884254_495624_457219";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio457219_track_files, R.array.Audio457219_track_titles, R.array.Audio457219_track_descriptions, R.array.Audio457219_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // This playlist is complete at once, so it goes straight to the adapter without
                // the manager.
                this.playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the bundle
            // values stand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio457219_track_types, R.array.Audio457219_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Expansion already running: show the refresh animation, deferred if the menu is not
            // built yet.
            if (Audio457219_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        // Ads go into contentAdLayout; onDelayedAdLoad repeats this.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme color; onToolbarSwatchReady may tint the controls again later.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog to
     * fill; OK and cancel mark it closed. Dialog 3 is an indeterminate progress dialog; cancelling
     * it stops a running lookup and removes the dialog so the next show creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio457219.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio457219.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio457219.this.trackInfoLoader != null) {
                            Audio457219.this.trackInfoLoader.cancel(true);
                            Audio457219.this.trackInfoLoader = null;
                            Audio457219.this.pendingTrackItem = null;
                            Audio457219.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share, unless disabled, always sits in the action bar (2 is SHOW_AS_ACTION_ALWAYS). The
     * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation
     * starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!this.shareIconEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled. When state is saved, that happens before onDestroy, so
     * clearing pendingTrackItem here does not hide it from a restore.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackItem = null;
        // Because only onDestroy clears audioService, code running between onStop and the next
        // connection still reads the previous service reference.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist. Shuffle items apply the mode but
     * report false, so the superclass also sees them. Refresh stores scroll and playback state,
     * then expands the playlist anew. Share builds text from the service's now-playing text and
     * track url, or from this playlist's current item, or falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll row is stored before the rebuild so refreshPlaylistAdapter can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With now-playing text Song and a current item that has a url, the text is
                // listening_to filled with Song, a space, then the uri; empty or no_track text
                // leaves only the uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(this.playlist.getCurrentItem());
                }
                // Still empty: share the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppStrings.getAppName(this, this.appNameResId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Storing here keeps the scroll row and current track even if the process ends while the
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: each section of the track-info view (heading, rule line and text) is shown when
     * its field is non-empty and hidden as a group otherwise; the method returns after the
     * description section. Dialog 3: starts the lookup for pendingTrackItem, or posts
     * TrackInfoErrorTask when none is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows track_has_no_title.
                        titleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(8);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(8);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(8);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(0);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(0);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(0);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(8);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(8);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(8);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(0);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(0);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(0);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(8);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(8);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(8);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(0);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(0);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(0);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(8);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(8);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(8);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(0);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(0);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(0);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(8);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted because the dialog has not been laid out yet and
                        // scrolling before layout has nothing to move; it is reached only when a
                        // description exists.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Three lookup kinds: a live stream fetches HTML for its uri unless hasNewBadHtml
                // rejects it, in which case empty metadata is shown at once; an asset is opened
                // from the assets folder; anything else is read by LocalTrackInfoTask from its
                // uri. Each running task is stored in trackInfoLoader so it can be cancelled.
                if (this.pendingTrackItem != null) {
                    AudioItem trackItem = this.pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewBadHtml(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            TrackItemCallback trackInfoItemCallback = new TrackItemCallback(this, trackItem);
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(trackInfoItemCallback);
                            this.trackInfoLoader = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // Uri matches lastBadHtml: skip the fetch and show the item with empty
                        // metadata.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                        return;
                    }
                    this.pendingTrackItem = trackItem;
                    TrackInfoLoadListener trackInfoCallback = new TrackInfoLoadListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoLoader = assetInfoTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Folder music and uri a.mp3 give music/a.mp3; a null or empty folder
                            // leaves a.mp3.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoTask(this, trackItem));
                            }
                            return;
                        }
                    }
                    LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(trackInfoCallback);
                    this.trackInfoLoader = localTrackInfoTask;
                    localTrackInfoTask.execute(new String[]{trackItem.uri});
                    return;
                } else if (this.handler != null) {
                    // No item to look up, so TrackInfoErrorTask is posted.
                    this.handler.post(new TrackInfoErrorTask(this));
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; repeat falls back
     * to the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int shuffleItemId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(shuffleItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the permission types from setSoundWithPermission. The sound is set
     * only when the first result is 0 (PERMISSION_GRANTED); an empty result array, as an
     * interrupted request gives, does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingItemIndex, 1);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingItemIndex, 2);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and brings the list up to
     * date: a last status of EXPANDED expands again, SAVED reloads the file with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio457219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate reads back. The scroll offset is taken from the open dialog at
     * this moment; if the dialog is closed, no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable(KEY_LOADING_TRACK, this.pendingTrackItem);
        }
        bundle.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);
        // Saved so onCreate knows the dialog was open and can pick a zero maximum age for the
        // playlist load.
        bundle.putBoolean(KEY_TRACK_INFO_OPEN, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS, this.refreshInProgress);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Reads the player type, binds AudioService unless bound or binding, and registers the three
     * local receivers that are not yet registered; onStop undoes each. updatePlaybackUi runs now
     * with whatever service reference is held, and onServiceConnected runs it again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra(BROADCAST_PREFIX + ".extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Load, save and expand results handled by PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Releases what onStart set up: an expandable playlist is saved unless the manager is already
     * saving or expanding, the cache sync is cancelled, the service is unbound and the receivers
     * are unregistered. The cached title view and seek bar are dropped so they are looked up again
     * next time, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio457219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; tintColor goes to
     * applyToolbarTheme, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.vellelor.westlifefullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into screen updates. LOADED and EXPANDED replace this
     * screen's playlist with the manager's current one, reapply the stored modes, sync the service
     * and refresh list and indicators. NOT_LOADED falls back to a full expansion. ERROR stops the
     * refresh animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();
            if ("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so the comparison uses the old list:
                // the service is updated when it has no playlist or holds the same one.
                if (Audio457219.this.audioService == null || (Audio457219.this.audioService.getPlaylist() != null && !Audio457219.this.audioService.getPlaylist().isSamePlaylist(Audio457219.this.playlist))) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio457219.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio457219.this.getSavedShuffleMode();
                // The manager's static slot holds the playlist it just produced.
                Playlist loadedPlaylist = Audio457219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio457219.this.playlist = loadedPlaylist;
                    // Stored modes are reapplied so the list follows the user's choices rather
                    // than whatever the file carried.
                    Audio457219.this.playlist.repeatMode = repeatMode;
                    Audio457219.this.playlist.shuffleMode = shuffleMode;
                    Audio457219.this.syncServicePlaylist(Audio457219.this.playlist);
                    Audio457219.this.refreshPlaylistAdapter();
                    Audio457219.this.updateShuffleIndicator(Audio457219.this.getSavedShuffleMode());
                    Audio457219.this.updateRepeatIndicator(Audio457219.this.getSavedRepeatMode());
                    // A loaded playlist is saved straight back through the manager.
                    Audio457219.this.savePlaylist();
                    if (updateService) {
                        Audio457219.this.audioService.setPlaylist(Audio457219.this.playlist);
                        Audio457219.this.audioService.startPosition = 0;
                    }
                    Audio457219.this.updatePlaybackUi();
                    // A paused service on this playlist gets the blinking time, as in
                    // onServiceConnected.
                    if (Audio457219.this.audioService != null && Audio457219.this.isPlayingCurrentPlaylist() && Audio457219.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio457219.this.blinker != null) {
                        Audio457219.this.blinker.start();
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio457219.this.expandPlaylist();
            } else if ("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio457219.this.audioService == null || (Audio457219.this.audioService.getPlaylist() != null && !Audio457219.this.audioService.getPlaylist().isSamePlaylist(Audio457219.this.playlist))) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio457219.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio457219.this.getSavedShuffleMode();
                Playlist expandedPlaylist = Audio457219_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio457219.this.playlist = expandedPlaylist;
                    Audio457219.this.playlist.repeatMode = repeatMode;
                    Audio457219.this.playlist.shuffleMode = shuffleMode;
                    Audio457219.this.syncServicePlaylist(Audio457219.this.playlist);
                    Audio457219.this.refreshPlaylistAdapter();
                    Audio457219.this.updateShuffleIndicator(Audio457219.this.getSavedShuffleMode());
                    Audio457219.this.updateRepeatIndicator(Audio457219.this.getSavedRepeatMode());
                    if (updateService) {
                        Audio457219.this.audioService.setPlaylist(Audio457219.this.playlist);
                        Audio457219.this.audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                Audio457219.this.stopRefreshAnimation();
            } else if ("com.vellelor.westlifefullalbum.Audio457219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is no PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio457219.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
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
     * Applies player broadcasts to the screen, but only while the service holds this screen's
     * playlist; others are dropped. Stopped resets position and buttons and blanks the title
     * unless it reads no_track; Playing refreshes everything, which also restarts the progress
     * updater; Paused starts the blinking time; Preparing shows the new title and the pause
     * button. After each state change the list redraws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio457219.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
                intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                // A missing state extra reaches valueOf as null and throws NullPointerException;
                // an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (Audio457219.this.seekBar == null) {
                            Audio457219.this.seekBar = (SeekBar) Audio457219.this.findViewById(R.id.seekbar);
                        }
                        if (Audio457219.this.seekBar != null) {
                            Audio457219.this.seekBar.setProgress(0);
                        }
                        Audio457219.this.setCurrentTimeText("0:00");
                        Audio457219.this.updatePlayPauseButtons(false);
                        Audio457219.this.resetBlinking();
                        if (Audio457219.this.statusText != null && !Audio457219.this.statusText.equals(Audio457219.this.getString(R.string.no_track))) {
                            Audio457219.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio457219.this.updatePlaybackUi();
                        Audio457219.this.updatePlayPauseButtons(true);
                        Audio457219.this.resetBlinking();
                        break;
                    case Paused:
                        Audio457219.this.updatePlayPauseButtons(false);
                        if (Audio457219.this.blinker != null) {
                            Audio457219.this.blinker.start();
                        }
                        break;
                    case Preparing:
                        if (Audio457219.this.audioService != null) {
                            Audio457219.this.setTrackTitle(Audio457219.this.audioService.getNowPlayingText());
                        }
                        Audio457219.this.updatePlayPauseButtons(true);
                        Audio457219.this.resetBlinking();
                        if (Audio457219.this.seekBar != null) {
                            Audio457219.this.seekBar.setProgress(0);
                        }
                        Audio457219.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio457219.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label only while the seek bar is cached.
                if (Audio457219.this.seekBar != null) {
                    int position = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
                    Audio457219.this.seekBar.setProgress(position);
                    Audio457219.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, real text is blanked
                // instead unless the label already reads no_track, so a stopped player does not
                // keep an old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio457219.this.getString(R.string.no_track);
                } else if (Audio457219.this.audioService != null && Audio457219.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio457219.this.statusText != null && !Audio457219.this.statusText.equals(Audio457219.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio457219.this.setTrackTitle(nowPlayingText);
            } else if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio457219.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist reconciling cache records with files on disk and with the
     * player. Saved records lose the saved mark when saving is off or the file is gone; downloaded
     * records become saved when the file exists, else reset to NONE. With the service present,
     * queued records download when auto-download is on, stray PLAYING or STREAMING records become
     * STOPPED, and the current track mirrors the player. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457219 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean savingEnabled = CacheSettings.isSaveEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist each item is compared with AudioItem.empty() rather than
                    // the service's item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!(savingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (savingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is the value read before any setItemState above, so a
                                // record just reset from DOWNLOADED to NONE still reads DOWNLOADED
                                // here.
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts only queued items that are cacheable and
                                // not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it as is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the saved and downloaded checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!(savingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (savingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only after an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
