/*
 * Shows one fixed playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService instead of playing audio
 * itself. The playlist either comes straight from resource arrays or, when it holds expandable
 * entries, is loaded, expanded and saved by the Audio457227_PlaylistManager service, whose results
 * arrive as local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service
 * and registers the receivers, and onStop undoes both, so service and broadcast updates reach the
 * screen only between those two calls. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local and the service playlist whenever they change. Track context menus
 * start ringtone setting behind a storage and write-settings permission chain, sharing, cache
 * actions, and a two-stage track info dialog fed by background lookups.
 */
package com.vellelor.westlifefullalbum;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for the transport buttons, and it also receives row taps
 * and row context menu requests from PlaylistAdapter.
 */
public class Audio457227 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Resource id of the app name, resolved once in onCreate and used as the fallback subject of
     * share text; -1 means not resolved yet.
     */
    private int defaultAppIcon = -1;
    /**
     * Request code of a ringtone, notification or alarm action (1, 2 or 3) that is waiting on a
     * permission dialog or the system settings screen; -1 when nothing waits. Every path that ends
     * the chain resets it together with pendingPermissionSound.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index belonging to pendingPermissionRequest, kept so the sound can still be set once
     * permission arrives.
     */
    private int pendingPermissionSound = -1;
    /**
     * autoPlayTrack is the track index from the launching intent's "AutoPlayTrack" extra, or -1;
     * it is consumed once, either when the audio service connects or when the adapter is
     * refreshed. toolbarColor holds the last primary color from the toolbar swatch.
     */
    private int autoPlayTrack = -1, toolbarColor;
    /**
     * playlistExpandable is true when the resource arrays hold entries the playlist manager must
     * expand, and it is carried across recreation in the instance state. pendingScrollToStart asks
     * for track 0 to be played at the next chance; onCreate sets it to false.
     */
    private boolean playlistExpandable, inForegroundRetain, pendingScrollToStart;
    /**
     * Last text passed to setTrackTitle; kept in the instance state and compared with the no_track
     * string to decide whether a title may be replaced.
     */
    private String statusText;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Audio457227.CacheSyncTask cacheTask;
    private ImageButton playButton, pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingLoad;
    private View trackInfoView;
    private Playlist playlist;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private boolean refreshAnimating, needRefreshAction;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    /**
     * Tint for active controls; this starting value is used only until applyThemeColors takes one
     * from the theme or swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors first
     * copies activeColor into it.
     */
    private int inactiveColor = -536870913;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Set while a bindService call is outstanding, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on; showShareAction decides whether the share item stays in the
     * toolbar.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Track whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so a
     * recreated activity shows the dialog again and reloads the playlist with a cache age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup behind dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream lookup starts only when the stream uri differs from this value, which survives
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Next visibility the blink timer applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track info dialog state: whether dialog 2 is open, the text of each of its sections and its
     * scroll offset. All of it is restored in onCreate, so the dialog shows the same content after
     * rotation.
     */
    boolean showingTrackInfo;
    String trackInfoArtist, trackInfoTitle, trackInfoYear, trackInfoAlbum, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private int displayRotation = -1;

    /**
     * Static, so one helper serves every instance of the activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Receives the AudioService once the bind from onStart or playTrack completes, then reconciles
     * the service's playlist with the one on screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            // The service comes out of the binder's reference; the code below tests it for null
            // before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar and buttons match whatever the service
            // is already doing.
            updatePlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // blink the current play position while the audio is paused
                startBlinking();
            }

            // set the current playlist for the audio service
            if ((Audio457227.this.playlist != null) && (audioService != null))
            {
                // Three cases. If the service has no playlist or an empty one, it takes ours. If
                // it holds the same playlist, we adopt the service's instance, so both sides share
                // its current index and state. If it plays a different playlist, it is left alone.
                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0))
                {
                    audioService.setPlaylist(Audio457227.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (Audio457227.this.playlist.isSamePlaylist(playlist))
                    {
                        // The adapter must get the adopted instance too; otherwise rows would read
                        // an object the service no longer updates.
                        Audio457227.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Auto-play waits for the connection because playTrack needs audioService. The
                // index is cleared after use so a reconnect does not play it again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingScrollToStart = false;
                }
                else if (pendingScrollToStart)
                {
                    playTrack(0);
                    pendingScrollToStart = false;
                }
            }

            // Indicators are refreshed last, after the service may have supplied modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the shared cache file
     * "audio_cache.dat" before merging the file named for this activity into it, so the merge has
     * a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio457227_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Any cache load waiting on this connection is dropped.
            pendingLoad = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, the label goes
     * invisible on the first tick and visible on the second, and so on, until showCurrentTimeLabel
     * stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reposts itself only while the service reports
     * playing, so pausing or stopping ends the loop, and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the label falls back to 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Title and type reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio457227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Always yields "audio_event": "Audio" lower-cased, joined with "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the bound service holds the same playlist as this screen. Most controls and
     * every AudioServiceReceiver update are gated on it, so playback of another playlist never
     * moves these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no write-settings grant, so the answer is true; from API 23 on, the
     * system is asked.
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE is treated as unable to use a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeInMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; 0 is passed
     * when a dialog has to be restored.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        // ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.action.LOAD", null, this,
                Audio457227_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457227_playlist.json");
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. The expander seeds the
     * manager's current playlist with the path, saved modes and owner class, and the intent
     * carries the resource array ids of files, titles, descriptions and types. The finished list
     * is saved and announced as PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void launchPlaylistExpand()
    {
        // start the playlist expander
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio457227_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio457227/playlist_884254_495624_457227";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio457227_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457227_track_files);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457227_track_titles);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457227_track_descriptions);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457227_track_types);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457227_playlist.json");
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager saves whatever it holds as its current playlist, so ours is stored there before
     * the SAVE request is sent.
     */
    private void savePlaylist()
    {
        // ask the playlist manager to save the playlist
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.action.SAVE", null, this,
                Audio457227_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457227_playlist.json");
        Audio457227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. The seek bar
     * is looked up again on each call because onStop clears the field.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Controls are live only when the service plays this playlist; otherwise every control is
        // reset.
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The seek bar range is the track duration, so progress values are positions in
                // the same unit the service reports.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached yet, no status is known,
                // or the status is still the no_track text. An error message shown by the receiver
                // is therefore kept.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows 0:00 as the total.
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Restarts the once-a-second progress loop when playback is running.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each call. Only drags by the user seek, and only while
            // the service still plays this playlist, though the label follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress); // only seek if we are playing this playlist
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // the audio service is not bound or not playing the current playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeLabel();

            // Rows are redrawn after the reset so they are rebound against the changed service
            // state.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the blink and shows the current time. The null checks let it run before the views
     * exist.
     */
    private void showCurrentTimeLabel()
    {
        // stop the blinking and show the current time
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Resets progress to 0 and the label to 0:00, looking up the seek bar again if onStop cleared
     * it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Both indicators reflect the saved preference values, not the playlist fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Handles every transport button and both mode indicators.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service with its start offset reset, then asks
                // it to play the playlist's current index, or 0 when there is no playlist.
                // PLAYER_TYPE 0 is the same value onStart binds with.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, previous and next go through it. Otherwise
            // only the local cursor moves and the rows are redrawn; with no playlist at all, a
            // toast reports the error.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // toggle shuffle mode
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and anything else
            // becomes SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // toggle repeat mode
            Playlist.RepeatMode mode = getSavedRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Layout set through the base activity's content hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Remembers the list scroll position, plus the playlist's playback state and current track, in
     * this activity's private preferences. refreshPlaylistAdapter restores the scroll position
     * from "listIndex".
     */
    private void savePlaybackState()
    {
        // save the playback state in preferences
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example a single row taller than the list, so
            // the top row is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Ads that load late go into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    /**
     * Order matters here. The controls are inflated before the buttons are looked up, saved state
     * is read before deciding how the playlist loads, and theme colors are applied last, once
     * every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // create the activity
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457227_activity_title);

        // The music controls come from a ViewStub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout, which is the id applyThemeColors and
        // onToolbarSwatchReady look up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need a click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The list uses a vertical LinearLayoutManager, kept in a field so the scroll position can
        // be saved and restored.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // used in the share text
        if (defaultAppIcon == -1)
            defaultAppIcon = AppStrings.getAppNameResId(this);

        // retrieve the saved state, if any
        boolean dialogWasShowing = false;
        if (savedInstanceState != null)
        {
            // A pending track info lookup also counts as a showing dialog, which later forces the
            // playlist to be loaded with a cache age of 0.
            dialogWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogWasShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                dialogWasShowing = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // retrieve the intent data, if any
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not repeat the
        // auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingScrollToStart = false;

        // If the manager is already loading, its broadcast will deliver the playlist; only
        // otherwise does the activity start a load or build the list itself.
        if (!Audio457227_PlaylistManager.isLoading(this))
        {
            // check for an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457227_track_types,
                    R.array.Audio457227_track_files);

            // determine how to load the playlist
            if (playlistExpandable)
            {
                // An expandable list needs the refresh action and a saved copy. The load accepts a
                // file up to a day old (1000 × 60 × 60 × 24 = 86,400,000 ms), or a cache age of 0
                // when a dialog has to come back, and PLAYLIST_NOT_LOADED then triggers an
                // expansion.
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || dialogWasShowing ? 0L : 1000L * 60 * 60 * 24);
            }
            else
            {
                // A plain list is built synchronously from the four resource arrays with the saved
                // modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio457227/playlist_884254_495624_457227";
                expander = expander.addTracks(this, R.array.Audio457227_track_files,
                        R.array.Audio457227_track_titles, R.array.Audio457227_track_descriptions,
                        R.array.Audio457227_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While a load is running, the expandable flag is recomputed only on a fresh start;
            // after recreation it comes from the saved state.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio457227_track_types, R.array.Audio457227_track_files);
            }

            // An expansion that is still running keeps the refresh animation going;
            // startRefreshAnimation defers it until the menu exists.
            if (Audio457227_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means taking the primary color of the toolbar theme; any other value becomes
     * activeColor directly. If -1 is passed and no toolbar theme resolves, activeColor keeps its
     * previous value.
     */
    private void applyThemeColors(int color)
    {
        // apply the theme colors to the media control buttons
        if (color == -1)
        {
            int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, attribute));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's inactive shade
        // when a toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
                    activeColor);
        }

        // Transport buttons and the time and title labels take activeColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator
        // switch them to activeColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A primaryColor of -1 keeps the controls' background. The text color is always passed on, so
     * a text color of -1 again means deriving from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // color the music controls with the toolbar swatch
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Binds the audio service and registers three local receivers. onStop releases each one, and
     * the null checks keep a second onStart from registering twice.
     */
    @Override
    protected void onStart()
    {
        // start the activity
        super.onStart();

        // retrieve the preferences for the audio player
        playbackSource = PodcastPreferences.getPlayerType(this);
        // The bind intent uses the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            // bind the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // register for the playback state change broadcast
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
            // The audio filter covers state, now-playing text, position, track and error
            // broadcasts, all handled by AudioServiceReceiver.
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // register for the set ringtone broadcast
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET");
            // Both outcomes of SetRingtoneService reach SetRingtoneReceiver.
            filter.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // register for the playlist manager broadcast
            IntentFilter filter = new IntentFilter(
                    "com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Load, no-load, save, expand and error replies from the playlist manager all go to
            // PlaylistManagerReceiver.
            filter.addAction("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are synced at once in case the service is already bound.
        updatePlaybackUi();
    }

    /**
     * Only an expandable playlist is refreshed on return. If the manager last reported EXPANDED,
     * the list is expanded again; if SAVED, the saved file is reloaded when it is under a day old.
     */
    @Override
    protected void onRestart()
    {
        // restart the activity
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio457227_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // the playlist is expanded
                launchPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // the playlist is saved, reload it
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position and track position are saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // Reset here and set in onRetainCustomNonConfigurationInstance, so it is true only while a
        // configuration change is under way.
        inForegroundRetain = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels background cache
     * work, unbinds, unregisters the receivers and forgets the cached views.
     */
    @Override
    protected void onStop()
    {
        // stop the activity
        super.onStop();

        if (playlistExpandable && !Audio457227_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // cancel the cache sync task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound)
        {
            // unbind from the audio service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister the broadcast receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again after a restart, and clearing
        // trackTitleView makes updatePlaybackUi refill the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels the track info lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        // destroy the activity
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track info dialog and refresh state under the same keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // save the activity instance state
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the open dialog; otherwise the last known value is
        // saved.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        inForegroundRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the list menu, shows share as an always-visible action when enabled, and keeps the
     * refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the options menu
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // A refresh animation requested before the menu existed starts now that the refresh item
        // can be found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view to show progress; when the item does not exist yet,
     * the request is stored in refreshAnimating. For example, launchPlaylistExpand called from
     * onCreate only sets the flag, and onCreateOptionsMenu later starts the animation and clears
     * it.
     */
    private void startRefreshAnimation()
    {
        // start the refresh animation, or remember to start it once the action exists
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        // stop the refresh animation
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Handled items return true; the rest fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle the options item selection
        boolean handled = true;
        switch (item.getItemId())
        {
            // Shuffle menu items change the mode silently and still let the base class see the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items need a playlist; without one, the selection falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;

            // Share text prefers what the service is playing: the now-playing title unless it is
            // empty or no_track, then the item's url. Without a service track it uses the local
            // current item, and as a last resort the app name.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null)
                    {
                        if ((title.length() > 0) && !title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += item1.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, defaultAppIcon));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                break;

            // Refresh saves the scroll position first, then expands the playlist again from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                launchPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;
    }

    /**
     * Mode preferences use a fixed file name, so any component opening the same name reads the
     * same modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the shuffle mode saved by setShuffleMode, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException if the stored name is not a constant. The fallbacks to the
     * playlist, the service and SEQUENTIAL are reached only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // reads the stored shuffle mode
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String state = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(state);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // reads the stored repeat mode
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String state = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(state);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service plays this
     * playlist, so play stays visible while another playlist runs.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable, tinted activeColor; SEQUENTIAL and any other value reset
     * it to the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        int color;
        switch (mode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF uses the repeat icon in inactiveColor. ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the repeat icon, and both end tinted activeColor by the filter applied at the end of the
     * method.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
            return;

        int color;
        switch (mode)
        {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local and service playlists, updates the indicator, saves the mode
     * and optionally shows a toast; menu selections pass a null message and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // sets the shuffle mode for the playlist and indicator
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service shares our playlist instance, it was already shuffled above, so
                // it is shuffled here only when it is a different object.
                if ((playlist != null) ? !audioPlaylist.isSameInstance(playlist) : true)
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service is told first so a running track uses the new mode; the local playlist,
     * indicator and preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // sets the repeat mode for the playlist and indicator
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Both time setters look up their label lazily and do nothing until it exists.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * One Toast object is reused for every message; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() <= 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Moves the local cursor, then asks the service to play that index with this playlist. Nothing
     * is sent unless the adapter returns an item for the index and a service is present.
     */
    private void playTrack(int trackIndex)
    {
        // selects and plays the track for the given index
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the title view makes updatePlaybackUi take the new now-playing text.
                trackTitleView = null;
                // When not bound, the same play intent is used to bind, and onServiceConnected
                // then updates the UI.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml.
     */
    private boolean hasNewHtml(String html)
    {
        // is the html different from the last bad html
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * True only when there is a cache service, a non-empty path, and an existing file at the path
     * the service maps it to.
     */
    private boolean cachedFileExists(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for type 1 a phone. The first failure shows a toast, naming the sound type where relevant.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String type = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String type = getSoundTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, type);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && (ringtoneType == 1))
                {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs once write settings are allowed. If storage permission is already granted, it sets the
     * sound now, mapping request 1 to type 1, 2 to 2 and 3 to 4, so an alarm request 3 becomes
     * type 4. Otherwise it asks for permission, first showing an explanatory dialog when Android
     * suggests one, and onRequestPermissionsResult finishes the job.
     */
    @TargetApi(23)
    private void checkPermissionAndSetSound(int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionSound = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ok
                                ActivityCompat.requestPermissions(Audio457227.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel
                                pendingPermissionRequest = -1;
                                pendingPermissionSound = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionSound = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode)
        {
            case 1:
                setRingtoneForItem(trackIndex, 1);
                break;
            case 2:
                setRingtoneForItem(trackIndex, 2);
                break;
            case 3:
                setRingtoneForItem(trackIndex, 4);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult picks up the stored request and index.
     */
    private void requestSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionSound = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ok
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.vellelor.westlifefullalbum"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; a back press or an
     * outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // show a confirm/cancel dialog
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * On return from the settings screen, the grant is checked again and the stored request
     * continues into the storage check; a refusal clears the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionSound != -1))
                    {
                        checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionSound);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionSound = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. An empty grantResults array, as when
     * the request is interrupted, counts as denied. The pending values are cleared afterwards in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:// ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingPermissionSound, 1);
                }
                break;
            case 2:// notification
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingPermissionSound, 2);
                }
                break;
            case 3:// alarm
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingPermissionSound, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    /**
     * Checks the submenu item matching each saved mode, so the menu shows the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check / select the shuffle and repeat menu items based on current mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int subMenuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(subMenuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(subMenuItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative indices are ignored, which covers a row with no position.
     */
    @Override
    public final void onTrackClicked(int trackIndex)
    {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the track index, and
     * onContextItemSelected reads both back. Menu.NONE is 0, so the groups are 6 for info, 1 for
     * ringtone, 2 for notification, 3 for alarm and 4 for share. The ringtone entry appears only
     * on devices with phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                int groupId = Menu.NONE;
                menu.add(groupId + 6, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService())
            {
                int groupId = Menu.NONE;
                menu.add(groupId + 1, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                int groupId = Menu.NONE;
                menu.add(groupId + 2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                int groupId = Menu.NONE;
                menu.add(groupId + 3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                int groupId = Menu.NONE;
                menu.add(groupId + 4, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu and uses the item id as the track
     * index. An item id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem;
        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm all take the same route: straight to the storage
            // permission check when settings are writable, otherwise through the settings screen
            // first.
            case 1:// set ringtone
                if (!showRingtoneMenu)
                    break;
                if (canWriteSettings())
                {
                    checkPermissionAndSetSound(1, itemId);
                    return true;
                }
                else
                {
                    requestSettingsPermission(1, itemId);
                    return true;
                }

            case 2:// set notification sound
                if (!showNotificationMenu)
                    break;
                if (canWriteSettings())
                {
                    checkPermissionAndSetSound(2, itemId);
                    return true;
                }
                else
                {
                    requestSettingsPermission(2, itemId);
                    return true;
                }

            case 3:// set alarm sound
                if (!showAlarmMenu)
                    break;
                if (canWriteSettings())
                {
                    checkPermissionAndSetSound(3, itemId);
                    return true;
                }
                else
                {
                    requestSettingsPermission(3, itemId);
                    return true;
                }

            // Share builds the same kind of text as the toolbar share, but for the long-pressed
            // track.
            case 4:// share
                if (!showShareMenu)
                    break;
                Intent shareIntent = null;

                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String share = buildNowPlayingText(audioItem);
                        if (share.length() == 0)
                            share = getString(R.string.listening_to, AppStrings.getAppName(this, defaultAppIcon));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (shareIntent != null)
                    startActivity(shareIntent);
                return true;

            // Track info stores the item and opens dialog 3, whose onPrepareDialog starts the
            // lookup.
            case 6:// track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // show "Getting Track Info" dialog
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download-and-play wraps a play intent for this track in a PendingIntent and hands it
            // to the cache download as the autoplay action, together with a PendingIntent that
            // reloads the saved playlist. Each PendingIntent gets its own IdGenerator request
            // code, because PendingIntents that differ only in extras would otherwise match the
            // same one.
            case 11:// download and play item
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;

                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio457227_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty())
                    {
                        playIntent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio457227_PlaylistManager.buildLoadIntent(this,
                            "Audio457227_playlist.json");
                    PendingIntent pendingPlayIntent = PendingIntent.
                            getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT", pendingPlayIntent);

                    PendingIntent pendingPlayOrStreamIntent =
                            PendingIntent.getService(this, requestId, playIntent, 0);

                    // With a bound cache service the download is requested directly; otherwise a
                    // DOWNLOAD intent starts the service with the same autoplay intent.
                    if (pendingPlayOrStreamIntent != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true,
                                    pendingPlayOrStreamIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT",
                                    pendingPlayOrStreamIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    return true;
                }
                break;

            // Download-only skips items that cannot be cached or are live streams, as the case
            // above does.
            case 12:// download item
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;

                    if (cacheService != null)
                    {
                        cacheService.downloadItem(audioItem.uri);
                        return true;
                    }

                    Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
                break;

            case 13:// stop download
                if ((playlist != null) && (cacheService != null))
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Pause and stop act only when the long-pressed track is the service's current track
            // in this playlist; startPosition and autoResume are reset first.
            case 16:// pause
                if ((audioService != null) && (playlist != null))
                {
                    if ((!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(itemId))
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // pause the current player
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:// stop
                if ((audioService != null) && (playlist != null))
                {
                    if ((!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(itemId))
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // stop the current player
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 14:// play item (single track)
            case 15:// play item (all tracks)
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Clearing progress seeks the service to 0 when this is the current track, and resets
            // the stored progress for the item's key in the cache either way; the list is redrawn
            // when something changed.
            case 18:// clear track progress
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete goes through the bound cache service when there is one, and otherwise through
            // a DELETE intent.
            case 19:// delete item
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Dialog 2 shows the fetched track info, and dialog 3 is the indeterminate progress shown
     * while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio457227.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(Audio457227.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // cancel task
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is refilled each time it is shown; showing dialog 3 is what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // display the track info
        if (id == 2)
        {
            // Without the flag or the inflated view, there is nothing to fill.
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            // The title is always shown, with a placeholder when empty. The artist, album, year,
            // stream and description sections each hide their heading, divider and text when the
            // value is empty.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the dialog has laid out its new
                        // text.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            return;
        }

        if (id != 3)
            return;

        // Dialog 3 starts the lookup for pendingItem.
        final AudioItem audioItem = pendingItem;
        // With no item, the dialog is removed and an error toast is shown, posted to the handler
        // so both run after this prepare call returns.
        if (audioItem == null)
        {
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        showToastSafe();
                    }
                });
            }
            return;
        }

        // A live stream's HTML metadata is fetched only when its uri differs from lastBadHtml;
        // otherwise the dialog shows empty metadata directly.
        if (audioItem.type.isLiveStream())
        {
            if (hasNewHtml(audioItem.uri))
            {
                // load the live stream metadata
                pendingItem = audioItem;
                HtmlFetchTask.ItemCallback callback = new Audio457227ItemCallback(this, audioItem);
                HtmlFetchTask metadataTask = new HtmlFetchTask(callback);
                pendingTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }

            showTrackInfo(audioItem, TrackMetadata.empty());
            return;
        }

        // Non-stream items are read by a local task, and the listener gets both the activity and
        // the item for the result.
        pendingItem = audioItem;
        TrackInfoListener callback2 = new Audio457227TrackInfoListener(this, audioItem);
        if (audioItem.isAsset())
        {
            // read the track info from the asset file
            AssetInfoTask artworkTask = new AssetInfoTask(callback2);
            pendingTask = artworkTask;

            try
            {
                // Asset paths are prefixed with the playlist folder when one is set: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String filename = audioItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                if ((folder != null) && !"".equals(folder))
                    filename = folder + "/" + filename;
                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                artworkTask.execute(new AssetFileDescriptor[]{descriptor});
            }
            catch (IOException e)
            {
                // A missing asset clears the pending state so a restore does not repeat the
                // lookup, then removes the progress dialog and shows an error toast.
                e.printStackTrace();
                // cancel "Getting Track Info" dialog
                pendingTask = null;
                pendingItem = null;

                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            showToastSafe();
                        }
                    });
                }
            }
            return;
        }

        // read the track info from the item's uri
        LocalTrackInfoTask infoTask = new LocalTrackInfoTask(callback2);
        pendingTask = infoTask;
        infoTask.execute(new String[]{audioItem.uri});
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends a space and
     * the uri when the item has a url, and wraps the result in the listening_to string. For title
     * "Song", artist "A" and year "2001", the inner text is "Song (A, 2001)". Without a title, the
     * uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // create the now playing text
        String message = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            String notice = null;
            String title = item.title;
            if (hasArtist || hasAlbum || hasYear)
                notice = title + " (";
            else
                notice = title;
            if (hasArtist)
            {
                notice += artist;
                if (hasAlbum)
                    notice += ", " + album;
                if (hasYear)
                    notice += ", " + year;
            }
            else if (hasAlbum)
            {
                notice += album;
                if (hasYear)
                    notice += ", " + year;
            }
            else if (hasYear)
            {
                notice += year;
            }
            if (hasArtist || hasAlbum || hasYear)
                notice += ")";
            message = notice;

            if (item.hasUrl())
            {
                if (message.length() > 0)
                    message += " ";
                message += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            message = item.uri;
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Shown when a lookup cannot start or the asset cannot be opened.
     */
    private void showToastSafe()
    {
        // show a user friendly toast message
        String message = getString(R.string.error_getting_track_details);
        Toast.makeText(Audio457227.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * saved scroll row, then handles a pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recycler == null)
            return;

        // update the adapter
        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio457227);
            recycler.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist == null) || (audioService == null))
            return;

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts playback in progress. The index is consumed even when nothing plays.
        if (autoPlayTrack >= 0)
        {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingScrollToStart)
        {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
            {
                playTrack(0);
            }
        }
        else
        {
            // With neither an auto-play nor a scroll-to-start request, there is nothing more to
            // do.
            return;
        }

        pendingScrollToStart = false;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Fills the track info fields for dialog 2. Metadata other than the TrackMetadata.empty()
     * instance (compared by identity) adds the current song under the title after a blank line,
     * and builds a five-line stream block: online or offline depending on whether status is
     * non-zero, current and unique listeners, peak, maximum and bitrate. Artist, album and year
     * are always emptied, so those sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            String newLine = System.getProperty("line.separator");
            String albumResult = metadata.getSongTitle();
            trackInfoTitle = (albumResult.length() > 0) ? (item.title + newLine +
                    newLine + albumResult) : item.title;
            shoutcast = getString(
                    (metadata.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The lookup behind the progress dialog has finished. */
    void clearTrackInfoTask()
    {
        pendingTask = null;
    }

    /** The new info is shown from its top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored on recreation. */
    void clearTrackInfoItem()
    {
        pendingItem = null;
    }

    /**
     * Clears the pending lookup at once so a recreation does not restart it. Then, on the handler,
     * it swaps the progress dialog for dialog 2 with fresh content scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Replaces the service's playlist with newPlaylist while keeping the service on the track it
     * is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // hand the new playlist to the audio service, keeping its current track
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                // When the service's playlist is not equal to the new one but still passes
                // isSamePlaylist, the current track index is carried over; a playlist that fails
                // isSamePlaylist leaves the service untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is trusted only if its item equals the service's
                    // current item. Otherwise that item is searched for in newPlaylist, first as
                    // an item and then by uri, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(serviceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied, so the new playlist reports the same Playing,
                // Paused or Stopped state as the service.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist); // replaces audio service playlist
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the current playback,
     * then redraws the list if anything changed. The activity field must be set before execute,
     * and each loop checks isCancelled, so onStop can stop it between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio457227 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if ((playlist != null) && (activity.cacheService != null))
            {
                boolean autoSave = CacheSettings.isSaveEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() is used for the
                    // comparison, so no item counts as current.
                    boolean hasSameAudio = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = hasSameAudio ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(audioItem);

                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            // A saved item stays saved only if auto-save is on and its file still
                            // exists. A downloaded item becomes saved under the same test, and
                            // otherwise drops back to NONE.
                            if (cacheItem.saved)
                            {
                                // check that the saved file still exists
                                if (!(autoSave && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemSaved(itemUri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (autoSave && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemSaved(itemUri, true);
                                else
                                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued cacheable non-stream items are
                            // downloaded. Items marked PLAYING or STREAMING that are not the
                            // service's current track are set to STOPPED.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!hasSameAudio || !isCurrentItem))
                            {
                                // not currently playing
                                activity.cacheService.setItemState(itemUri, CacheItem.
                                        CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while it plays, and
                        // PAUSED while paused.
                        if (hasSameAudio && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(itemUri, CacheItem.
                                            CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemState(itemUri, CacheItem.
                                            CacheState.PLAYING);
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(itemUri, CacheItem.
                                        CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the saved and downloaded reconciliation runs.
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;
                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.saved)
                            {
                                if (autoSave && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemSaved(itemUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoSave && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemSaved(itemUri, true);
                                else
                                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }

            // The flag is boxed for onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task does not touch the list.
            boolean updated = ((Boolean) result).booleanValue();
            if (isCancelled())
                return;

            if (updated && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced, so the new list can be handed over.
                boolean hasAudioServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio457227_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded list takes the saved modes, because the preferences, not the
                    // file, hold them.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The adopted playlist is saved straight back so the manager's file matches
                    // it.
                    savePlaylist();

                    if (hasAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist); // replaces audio service playlist
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved file, so the list is rebuilt from resources.
                launchPlaylistExpand();
                return;
            }

            // Same adoption as after a load but without saving, because expansion was requested
            // with SAVE_AFTER_EXPANDING; the refresh animation stops.
            if ("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean hasAudioServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio457227_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (hasAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist); // replaces audio service playlist
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
                if (statusText == null)
                    return;
                // valueOf throws for an unknown status name. Only an expansion error needs
                // handling, and it stops the refresh animation.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status)
                {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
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
            if ("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the controls from audio service broadcasts, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
                intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button, and resets the time to
                    // 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing resyncs everything, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;

                    // Paused keeps the position and blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped resets the progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0.
                    int position = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and some
                // other title is shown, the incoming text is blanked instead.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                return;
            }

            // Track changes need no handling here.
            if ("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action))
                return;

            // An error message replaces the title, and updatePlaybackUi leaves it in place because
            // it only overwrites no_track or missing titles.
            if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
}
