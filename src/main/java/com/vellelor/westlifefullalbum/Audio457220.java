/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, skip, shuffle, repeat and
 * seek controls, and drives playback through a bound AudioService that it also reaches with
 * startService intents. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio457220_PlaylistManager, which hands it back
 * through a static slot and a local broadcast that PlaylistManagerReceiver acts on. The fields
 * playlist and audioService are shared by almost every method, and onServiceConnected and
 * refreshList both reconcile the two and consume any pending auto-play request. onStart binds the
 * service and registers three local receivers; onStop saves the playlist, unbinds and unregisters
 * them. Context-menu actions set a track as ringtone, notification or alarm sound after two
 * permission steps, share it, show its info in a dialog, or manage its cached copy.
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
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

import com.vellelor.westlifefullalbum.AudioService.PlaybackState;
import com.vellelor.westlifefullalbum.Playlist.AdvanceReason;
import com.vellelor.westlifefullalbum.Playlist.ExpandMode;
import com.vellelor.westlifefullalbum.Playlist.PlaylistExpander;
import com.vellelor.westlifefullalbum.Playlist.RepeatMode;
import com.vellelor.westlifefullalbum.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own item-click, context-menu and button listener, so the adapter rows and
 * every control button call back into this one class.
 */
public class Audio457220 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	// A helper object used to determine whether the parent activity is reachable.
	private static AndromoActivity.ParentChecker helper =new AndromoActivity.ParentChecker();
	
	private static boolean enabled =true;

	/**
	 * Last text passed to setTrackTitle; it is kept in the saved instance state, and comparing it
	 * with the no_track string decides whether the title may be refreshed or cleared.
	 */
	private String statusText;
	/**
	 * Receivers are non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask infoTask;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved across recreation and reapplied by a posted
	 * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill dialog 2; for artist, album, year, shoutcast and description a
	 * null or empty value hides the whole row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up for dialog 3; it is saved as a Parcelable, so a non-null
	 * value after recreation tells onCreate a lookup was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The lookup task now running; cancelling dialog 3 or destroying the activity cancels it, and
	 * a finished lookup sets it back to null.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream whose URI equals this value is not fetched again. Volatile makes a write from
	 * another thread visible to the UI thread that reads it.
	 */
	volatile String lastBadHtml; 
	/**
	 * Stays -1 until onCreate stores the app-name resource id, which is then used to build the
	 * fallback share text.
	 */
	int defaultShareIcon =-1;

	/**
	 * True when the track arrays describe a playlist that the playlist manager must expand; it
	 * decides whether onRestart reloads and onStop saves through that manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first of onServiceConnected or refreshList that sees both a playlist and the
	 * service plays track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private boolean cacheBound;
	private int toolbarColor;

	// The player type read from the podcast preferences.
	private PlayerType playerType =PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Sound request waiting on permissions: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * number is the request code of the storage request, so onRequestPermissionsResult can tell
	 * which sound was meant.
	 */
	private int permissionRequestType =-1;
	/**
	 * Playlist index of the track for the pending sound request, -1 when none; every outcome of
	 * the permission flow resets both fields to -1.
	 */
	private int permissionTrackIndex =-1;
	/**
	 * Null when onCreateOptionsMenu removed the refresh item or the menu does not exist yet;
	 * showRefreshAction then only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * replay it; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; true when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be on screen; its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * One Toast instance reused by showToast, whose text is replaced on each call.
	 */
	private Toast toast =null;

	private Playlist playlist;
	/**
	 * Initial colors until applyToolbarTheme runs in onCreate; the accent color marks active
	 * controls, the alt color inactive shuffle and repeat states.
	 */
	private int themeAccentColor =0xdfffffff;
	private int themeAltColor =0xdfffffff;

	/**
	 * serviceBindRequested keeps onStart from binding again while a bind is pending; onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBound =false;
	private boolean serviceBindRequested =false;
	/**
	 * Set in onServiceConnected and nulled in onDestroy; most callers check it for null first.
	 */
	private AudioService audioService;
	private AudioCacheListener cacheRefreshTask;
	/**
	 * When null, download and delete actions fall back to intents sent to AudioCacheService
	 * instead of direct calls.
	 */
	private AudioCacheService cacheService;

	/**
	 * Switches for the context-menu and share actions; each is checked both when the menu is built
	 * and when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled =true;
	private boolean notificationMenuEnabled =true;
	private boolean alarmMenuEnabled =true;
	private boolean shareMenuEnabled =true;
	private boolean shareActionEnabled =true;

	/**
	 * Lazily looked-up views; trackTitleView and seekBar are nulled in onStop, and trackTitleView
	 * also in playTrackAt, so the next use finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean blinkVisible =false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler handler =new Handler();
	private int displayRotation =-1;
	// The track index to play automatically (-1 if nothing to play).
	private int autoPlayTrackIndex =-1;

	// Connection managing the link between this activity and the audio service.
	private ServiceConnection audioConnection =new ServiceConnection() {
		// Runs on the main thread once the bind completes: it refreshes the controls, restarts the
		// pause blink, reconciles playlists, then starts any pending auto-play.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a LocalBinder from this process, so the service object is reached
			// directly rather than through IPC.
			audioService =(AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound =true;

			refreshPlaybackUi();

			// If the service is already paused on this playlist, the time display starts blinking
			// as soon as the link comes up. This matches the Paused case in AudioServiceReceiver.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// An empty service gets this playlist without playback starting; a service already
			// holding the same playlist makes this activity adopt the service's instance, so both
			// share one current index and playback state.
			if (playlist != null && audioService != null) {
				Playlist p =audioService.getPlaylist(); 
				if (p == null || p.size() == 0) {
					// The service has no playlist; give it ours without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition =0; 
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(p)) {
					playlist =p;
					audioService.startPosition =0;
					audioService.setAutoResume(false);

					// The adapter must be pointed at the adopted instance, or the rows would keep
					// drawing the old object.
					PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// Start playback if that was requested.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex =-1;
					autoPlayPending =false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending =false;
				}
			}

			// Icons follow the stored modes rather than the service's, since getPlaylistMode and
			// getRepeatMode read the preferences first.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound =false;
		}
	};

	private ServiceConnection cacheConnection =new ServiceConnection() {
		// Selects the shared cache file audio_cache.dat, then calls mergeAndDeleteCache with this
		// activity's own cache file name.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService =(AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound =true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio457220_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound =false;
			cacheRefreshTask =null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible. Paused playback starts
	 * it; resetBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTask =new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
				blinkVisible =!blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so a pause or stop ends the loop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater =new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int time =audioService.getCurrentPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				}
				else {
					seekBar.setProgress(time);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() ) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings. The grant
		// is checked again instead of trusting resultCode: if allowed, the stored request moves on
		// to the storage-permission step, otherwise it is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					requestStorageAndSet(permissionRequestType, permissionTrackIndex);
				}
			}
			else {
				permissionRequestType =-1;
				permissionTrackIndex =-1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		if (v == null) {
			return;
		}		
		int id =v.getId();
		// Hands this playlist to the service and sends its play action with the playlist's current
		// index, or 0 with no playlist. Because startService is used, the service keeps running
		// after the activity unbinds.
		if (id == R.id.play) {
			if (audioService != null) {
				// Start playing on click.
				audioService.setPlaylist(playlist);
				audioService.startPosition =0;
				Intent intent =new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex(): 0));
				intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause the audio on click.
				Intent intent =new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				// Stop the audio on click.
				Intent intent =new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist it moves the track itself; otherwise only the
			// local selection moves and the list redraws, so no audio starts.
			if (isPlayingThisPlaylist()) {
				Intent intent =new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Not playing this playlist; move the selection and refresh the list.
				playlist.previous();
				RecyclerView.Adapter adapter =recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				// The playlist is not loaded.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent =new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Not playing this playlist; move the selection and refresh the list.
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				// The playlist is not loaded.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and a toast names the
			// new state.
			ShuffleMode shuffleMode =getPlaylistMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode =getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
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
		}
	}	

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the track index as item id and the action as group id; an item id of
		// -1 goes straight to the superclass.
		int pos =item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item); 
		}
		else {
			int groupId =item.getGroupId(); 
			switch (groupId) {
			case 1:
				// Set as ringtone.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(1, pos);
					}
					else {
						requestWriteSettings(1, pos);
					}
					return true;
				}
				break;
			case 2:
				// Set as notification sound.
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, pos);
					}
					else {
						requestWriteSettings(2, pos);
					}
					return true;
				}
				break;
			case 3:
				// Set as alarm sound.
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, pos);
					}
					else {
						requestWriteSettings(3, pos);
					}
					return true;
				}
				break;
			case 4:
				// Share.
				if (shareMenuEnabled) {
					// A send intent is built only when the playlist and the item exist; otherwise
					// a toast explains why and no chooser opens.
					Intent sendIntent =null;
					if (playlist != null) {
						AudioItem item2 =playlist.getItem(pos);
						if (item2 != null) {
							String msgText =buildNowPlayingText(item2);
							if (msgText.length() == 0) {
								msgText =getString(R.string.listening_to, AppStrings.getAppName(this, defaultShareIcon));
							}
							sendIntent =new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 6: 
				// Get the track info.
				if (playlist != null) {
					AudioItem item2 =playlist.getItem(pos);
					if (item2 != null) {
						item2.type.isLiveStream();
						pendingTrackItem =item2;
						showDialog(3);
					}
					return true;
				}
				break;
			case 11:
				// Download and start playing.
				if (playlist == null) {
					break;
				}
				AudioItem item2 =playlist.getItem(pos);
				if (item2 == null || !item2.isCacheable() || item2.type.isLiveStream()) {
					break;
				}		
				// getIntentForTrack builds the intent that will play this index, so the cache
				// service can start playback once the download finishes; without it the action
				// ends with a toast.
				final PendingIntent pendingIntent =getIntentForTrack(item2, pos);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly; otherwise the same request goes out as
				// a DOWNLOAD intent with AUTOPLAY true and that pending intent.
				if (cacheService != null) {
					// The activity is bound to the service; call it directly.
					cacheService.download(item2.uri, false, true, pendingIntent);
				}
				else {
					// Download using an intent to the cache service.
					Intent intent =new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item2.uri);
					intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
					intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 12:
				// Download without autoplay.
				if (playlist == null) {
					break;
				}
				item2 =playlist.getItem(pos);
				if (item2 == null || !item2.isCacheable() || item2.type.isLiveStream()) {
					break;
				}		
				// Same as the case above, except the download is not followed by playback, so no
				// pending intent is built.
				if (cacheService != null) {
					// The activity is bound to the service; call it directly.
					cacheService.downloadItem(item2.uri);
				}
				else {
					// Download using an intent to the cache service.
					Intent intent =new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item2.uri);
					intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
					startService(intent);
				}		
				break;
			case 13:
				// Cancel the pending download.
				if (playlist == null || cacheService == null) {
					break;
				}
				item2 =playlist.getItem(pos);
				if (item2 == null) {
					break;
				}
				cacheService.cancelDownload(item2.uri);
				break;
			case 14:
			case 15:
				// Play or resume play.
				playTrackAt(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause.
				if (audioService == null || playlist == null) {
					break;
				}
				if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
					break;
				}
				if (!playlist.isCurrentIndex(pos)) {
					break;
				}
				audioService.startPosition =0;
				audioService.setAutoResume(false);
				Intent intent =new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			case 17:
				// Stop.
				if (audioService == null || playlist == null) {
					break;
				}
				if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
					break;
				}
				if (!playlist.isCurrentIndex(pos)) {
					break;
				}
				audioService.startPosition =0;
				audioService.setAutoResume(false);
				intent =new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			case 18:
				// Reset to beginning.
				if (audioService == null || playlist == null) {
					break;
				}
				boolean valid =false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					// This is the current track: go to the beginning.
					audioService.startPosition =0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(pos), 0);
					}
					valid =true;
				}
				else if (cacheService != null) {
					// This is not the current track: clear its saved progress.
					cacheService.setProgress(playlist.getItemKey(pos), 0);
					valid =true;
				}
				if (valid) {
					RecyclerView.Adapter adapter =recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete the track from cache.
				if (playlist == null) {
					break;
				}
				item2 =playlist.getItem(pos);
				if (item2 == null) {
					break;
				}		
				if (cacheService != null) {
					// The activity is bound to the service; call it directly.
					cacheService.deleteItem(item2.uri);	
				}
				else {
					// Delete using an intent to the cache service.
					Intent intent2 =new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", item2.uri);
					startService(intent2);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}

		// Each group that breaks out of the switch, including ones whose checks failed, reports
		// the item as handled.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager =LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio457220_activity_title);

		// Inflate the music controls.
		ViewStub viewStub =(ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton =(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton =(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Set listeners on the buttons.
		ImageButton prevButton =(ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =(ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton =(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView =(RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView its size does not depend on the adapter's
        // contents, so item changes skip a full layout pass.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager =new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (defaultShareIcon == -1) {
			defaultShareIcon =AppStrings.getAppNameResId(this);
		}

		boolean gettingInfo =false;
		// Restores the dialog, title and refresh-action state written by onSaveInstanceState; a
		// saved pending track means an info lookup was running.
		if (savedInstanceState != null) {
			showingTrackInfo =savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =savedInstanceState.getString("LastBad7Html");

			pendingTrackItem =savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				// Track info was being fetched.
				gettingInfo =true;
			}
			
			trackInfoTitle =savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText =savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent =getIntent();
		// The auto-play extra is read only on a fresh launch, so a recreated activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex =intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending =false;

		// While the manager is still loading or expanding, no new request is sent and its
		// broadcast will bring the playlist. On a fresh start expandability is computed here;
		// after recreation it comes from the bundle.
		if (Audio457220_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =Playlist.isExpandable(this, R.array.Audio457220_track_types, R.array.Audio457220_track_files);
				needRefreshAction =playlistExpandable;
			}
			if (Audio457220_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			playlistExpandable =Playlist.isExpandable(this, R.array.Audio457220_track_types, R.array.Audio457220_track_files);
			if (playlistExpandable) {
				// Load the playlist in the background; the BroadcastReceiver updates the activity.
				needRefreshAction =true;
				// An open or loading info dialog passes a maximum age of 0 instead of 86400000 ms,
				// which is one day.
				loadPlaylist(showingTrackInfo || gettingInfo? 0: 86400000);
			}
			else {
				// A playlist that is not expandable is built at once from the four resource arrays
				// and bound to the list with no broadcast round trip.
				Playlist.PlaylistExpander e =new Playlist.PlaylistExpander(this);
				e.path ="Audio457220/playlist_884254_495624_457220";
				// addTracks returns the builder to continue with, so its result replaces e.
				e =e.addTracks(this, R.array.Audio457220_track_files, R.array.Audio457220_track_titles, R.array.Audio457220_track_descriptions, R.array.Audio457220_track_types);
				e.expandMode =ExpandMode.AUTOMATIC;
				e.shuffleMode =getPlaylistMode();
				e.repeatMode =getRepeatMode();
				e.ownerClassName =getClass().getName();
				playlist =e.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout)); 

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation =display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the share item as a permanent action, or removes it when sharing is off; the
		// refresh item stays only when needRefreshAction is set, and a progress request that
		// arrived earlier is replayed now.
		MenuInflater inflater =getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item =menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				// Make the item visible.
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem =menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem =null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are managed through showDialog and removeDialog: 2 is the track info view,
		// refreshed in onPrepareDialog, and 3 is the progress dialog, removed after every lookup
		// so it is built again the next time.
		switch (id) {
		case 2:
			// "Track Info" dialog.
			trackInfoView =LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo =false;
						}
					}).
					setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo =false;
						}
					}).create();
		case 3:
			// "Getting Track Info" dialog.
			ProgressDialog dialog =new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running lookup, forgets the track
					// and removes the dialog; with no task running the dialog just closes.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask =null;
						pendingTrackItem =null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Stops a running lookup so it cannot call back into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask =null;
		}
		pendingTrackItem =null;
		audioService =null;

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ok marks the actions handled here; anything left false goes to the superclass.
		boolean ok =false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				ok =true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				ok =true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				ok =true;
			}
			break;
		case R.id.goto_current_track:
			ok =true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			// Stop the audio on click.
			if (audioService != null) {
				Intent intent =new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			ok =true;
			break;

		// Saves the list position first, then asks the manager to expand the playlist again;
		// PLAYLIST_EXPANDED later swaps in the new list and hides the progress.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			ok =true;
			break;
		case R.id.share:
			// Prefers the service's now-playing text plus the current item's URI. If the service
			// has no track, the playlist's current item goes through buildNowPlayingText, and
			// empty text falls back to the app name. Example: now-playing "Song X" and a URL item
			// give listening_to("Song X") followed by a space and the URI.
			String msgText ="";
			if (audioService != null && audioService.hasTrack()) {
				String title =audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msgText =getString(R.string.listening_to, title);
				}
				AudioItem cur =audioService.getCurrentItem();
				if (cur != null && cur.hasUrl()) {
					if (msgText.length() > 0) {
						msgText +=" ";
					}
					msgText +=cur.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msgText =buildNowPlayingText(playlist.getCurrentItem());
			}
			if (msgText.length() == 0) {
				msgText =getString(R.string.listening_to, AppStrings.getAppName(this, defaultShareIcon));
			}
			Intent sendIntent =new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
			startActivity(sendIntent);
			ok =true;
			break;
		}

		if (!ok) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Saving on every pause lets refreshList scroll back to the same row later.
		super.onPause();

		savePlaybackState();
		configChanging =false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Fills dialog 2 only while it is meant to be visible. The title falls back to
			// track_has_no_title; each other field shows its heading, divider and text when
			// non-empty and hides all three when it is not.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView =(TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
				}

				View heading =trackInfoView.findViewById(R.id.artist_heading);
				View line =trackInfoView.findViewById(R.id.artist_line);
				textView =(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading =trackInfoView.findViewById(R.id.album_heading);
				line =trackInfoView.findViewById(R.id.album_line);
				textView =(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading =trackInfoView.findViewById(R.id.year_heading);
				line =trackInfoView.findViewById(R.id.year_line);
				textView =(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading =trackInfoView.findViewById(R.id.shoutcast_heading);
				line =trackInfoView.findViewById(R.id.shoutcast_line);
				textView =(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading =trackInfoView.findViewById(R.id.description_heading);
				line =trackInfoView.findViewById(R.id.description_line);
				textView =(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out;
							// scrolling before layout would have no content height to scroll to.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});  
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// We need to fetch info about a track.
			// Live streams are fetched from their HTML page, assets from their file descriptor,
			// other tracks from their location.
			final AudioItem track =pendingTrackItem;
			// Every branch stores its task in pendingTask so a cancel or onDestroy can stop it;
			// results come back through callback objects built with this activity and the track.
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A live stream whose URI matches lastBadHtml is not fetched; the dialog opens
					// with empty metadata.
					if (isDifferentFromLastHtml(track.uri)) {
						pendingTrackItem =track;
						HtmlFetchTask.ItemCallback callback =new Audio457220ItemCallback(this, track);
						HtmlFetchTask task =new HtmlFetchTask(callback);
						pendingTask =task;
						task.execute(new String[] {track.uri});
					}
					else { 
						// Show the dialog with no extra track info.
						showTrackInfo(track, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem =track;
					final TrackInfoListener callback =new Audio457220TrackInfoListener(this, track);
					if (track.isAsset()) {
						AssetInfoTask task =new AssetInfoTask(callback);
						pendingTask =task;
						try {
							String location =track.uri;
							// Asset paths are relative to the playlist folder when it has one, so
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							final String folderName =playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								location =folderName + "/" + location;
							}
							// openFd throws IOException when the asset cannot be opened, and the
							// catch then shows the info without a task.
							AssetFileDescriptor afd =getAssets().openFd(location);
							task.execute(afd);
						}
						catch (IOException e) {
							// The asset is not present.
							e.printStackTrace();
							pendingTask =null;
							pendingTrackItem =null;
							// Posted, not run inline, so it executes after onPrepareDialog has
							// returned.
							if (handler != null) {
								handler.post(new Audio457220ShowTrackInfoRunnable(this, track));
							}
						}
					}
					else {
						LocalTrackInfoTask task =new LocalTrackInfoTask(callback);
						pendingTask =task;
						task.execute(new String[] {track.uri});
					}
				}
			}
			else {
				// With no pending track there is nothing to look up, so an error runnable is
				// posted instead.
				if (handler != null) {
					handler.post(new Audio457220TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked shuffle and repeat entries match the
		// stored modes.
		MenuItem item =menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu =item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode =getPlaylistMode();
				MenuItem itemToCheck =subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		item =menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu =item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode =getRepeatMode();
				int id =R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					id =R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id =R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					id =R.id.repeat_mode_off;
					break;
				}
				MenuItem itemToCheck =subMenu.findItem(id);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from requestStorageAndSet: 1 ringtone, 2
        // notification, 3 alarm. Example: code 2 granted sets the stored track as notification
        // sound.
        switch (requestCode) {
            case 1 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }          
        
        // The pending request is cleared in every case, including denial and unrelated codes, so a
        // later grant cannot act on a stale index.
        permissionRequestType =-1;
        permissionTrackIndex =-1;
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
			
		// Only expandable playlists are refreshed: an EXPANDED status runs a new expansion, a
		// SAVED one reloads a copy up to one day old, and any other status does nothing.
		if (playlistExpandable) {
			// Refresh the ads.
			AdHelper.refresh();

			PlaylistStatus status =Audio457220_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState()
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging =true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState()
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track is written only when a lookup is running, so its absence after
		// recreation means nothing was in progress.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
		// bundle keeps no new offset.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY =scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Binds the service once, registers the three local receivers, then draws the controls
		// from whatever service state is already known.
		playerType =PodcastPreferences.getPlayerType(this);
		// Bind to the audio service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested =true;
			// The bind intent uses the START action with player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent =new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Register listener for future broadcasts.
			// Set up the intent filter.
			IntentFilter filter =new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver =new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register listener for future broadcasts.
			// Set up the intent filter.
			IntentFilter filter =new IntentFilter("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register listener for future broadcasts.
			// Set up the intent filter.
			IntentFilter filter =new IntentFilter("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver =new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Order matters: the playlist is saved while this activity still holds it, then the task
		// is cancelled, the service unbound, the receivers unregistered and the cached views
		// dropped.
		super.onStop();

		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding; expansion is requested with
			// SAVE_AFTER_EXPANDING, so it writes the file itself.
			if (!Audio457220_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask =null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound =false;
			serviceBindRequested =false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver); 
			audioReceiver =null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver); 
			ringtoneReceiver =null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver); 
			playlistReceiver =null;
		}

		// Dropped so the next use looks the views up again after the activity restarts.
		trackTitleView =null;
		seekBar =null;

		hideRefreshAction();
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.PlaylistAdapter.ItemClickListener#onTrackClicked(int)
	 */
	@Override
	public void onTrackClicked(int index) {
		// A negative index from the adapter is ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index); 

		getEventName();
		getActivityTitleForAnalytics();
		return;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.PlaylistAdapter.ContextMenuListener#onCreateTrackContextMenu(android.view.ContextMenu, int)
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Builds the menu for one row: group ids name the action and the item id is the row index,
		// which onContextItemSelected reads back. An invalid index yields an empty menu.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item =playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with phone service.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}


	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio457220_activity_title);
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#getParentClassNamesArray()
	 */
	@Override	
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#isDetailActivity()
	 */
	@Override	
	protected boolean isDetailActivity() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared helper with the "material" key.
		return helper.isReachable(this, "material");
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#onToolbarSwatchReady(int, int)
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
		// A swatch of -1 keeps the current control background; bodyTextColor goes to
		// applyToolbarTheme, where -1 means use the theme's primary color.
		if (swatch != -1) { 
			toolbarColor =swatch;
			LinearLayout musicControls =(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(bodyTextColor);
	}





	/**
	 * Background pass that brings the cache entries of every playlist track into line with the
	 * files on disk and the service's current track, returning whether anything changed. It reads
	 * host's fields from a worker thread, so host must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio457220 host;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed =false;

			// Both the playlist and the bound cache service are needed; otherwise nothing changes
			// and the result is false.
			if (host.playlist != null && host.cacheService != null) {
				boolean keepCached =CacheSettings.isSaveEnabled();
				boolean downloadOnStart =CacheSettings.isAutoDownloadEnabled();
				
				// With the service known, the pass also sets playing, streaming and paused states;
				// without it only the saved and downloaded flags are checked.
				if (host.audioService != null) {
					boolean playingThisPlaylist =host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// The current item only matters when playingThisPlaylist is true, so another
					// playlist's track gets an empty placeholder.
					AudioItem curItem =playingThisPlaylist? host.audioService.getCurrentItem(): AudioItem.empty();
					int count =host.playlist.size();
					for (int i =0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item =host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String location =item.uri;
						boolean isCurItem =item.isSameAs(curItem);
						if (host.cacheService.hasItem(location)) {
							CacheItem cacheItem =host.cacheService.getItem(location);
							// A saved entry stays saved only if saving is enabled, it has a file
							// name and that file exists. Example: a saved entry whose file was
							// deleted is marked unsaved and changed becomes true.
							if (cacheItem.saved) {
								boolean playable =keepCached && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (!playable) {
									// The cached file is not available. Mark it unsaved.
									host.cacheService.setItemSaved(location, false);
									changed =true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean saved =keepCached && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (saved) {
									// It's playable as a cached file. Mark it saved.
									host.cacheService.setItemSaved(location, true);
								}
								else {
									host.cacheService.setItemState(location, CacheItem.CacheState.NONE);
								}
								changed =true;
							}
							CacheItem.CacheState cacheState =cacheItem.state;
							// With auto-download on, queued cacheable non-live tracks are handed
							// to the cache service again.
							if (downloadOnStart && cacheState == CacheItem.CacheState.QUEUED) {
								// Start the queued download.
								if (item.isCacheable() && !item.type.isLiveStream()) {
									host.cacheService.downloadItem(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!playingThisPlaylist || !isCurItem) {
									// This item is playing, but the audio service is not playing this playlist,
									// or is not playing this item. Change it to STOPPED.
									host.cacheService.setItemState(location,	CacheItem.CacheState.STOPPED);
									changed =true;
								}
							}
						}
						// The current track's state is set from the service: PLAYING or STREAMING
						// while playing, PAUSED while paused.
						if (playingThisPlaylist && isCurItem) { 
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									host.cacheService.setItemState(location,	CacheItem.CacheState.STREAMING);
								}
								else {
									host.cacheService.setItemState(location, CacheItem.CacheState.PLAYING);
								}
								changed =true;
							}
							else if (host.audioService.isPaused()) {
								host.cacheService.setItemState(location, CacheItem.CacheState.PAUSED);
								changed =true;
							}
						}
					}
				}
				else {
					int count =host.playlist.size();
					for (int i =0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item =host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String location =item.uri;
						if (host.cacheService.hasItem(location)) {
							CacheItem cacheItem =host.cacheService.getItem(location);
							if (cacheItem.saved) {
								boolean saved =keepCached && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (!saved) {
									// The cached file is not available. Mark it unsaved.
									host.cacheService.setItemSaved(location, false);
									changed =true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean saved =keepCached && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (saved) {
									// It's playable as a cached file. Mark it saved.
									host.cacheService.setItemSaved(location, true);
								}
								else {
									host.cacheService.setItemState(location, CacheItem.CacheState.NONE);
								}
								changed =true;
							}
						}
					}
				}
			}
			else if (host.playlist != null) {
				AudioCacheService service =host.cacheService;
			}
			
			return new Boolean(changed);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			// The list redraws only when the pass changed something and was not cancelled.
			Boolean changed =(Boolean)result;
			if (!isCancelled() && changed.booleanValue() && host.recyclerView != null) {
				RecyclerView.Adapter adapter =host.recyclerView.getAdapter();
				if (adapter != null) { 
					adapter.notifyDataSetChanged();
				} 
			}
		}
	}

	/**
	 * Builds the "listening to" text for the given item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" and a URL URI u give
		// listening_to("Song (A, 1999) u"). With no title the URI alone is used; with neither, the
		// format gets an empty string.
		String text ="";
		if (item != null) {
			String title =item.title;
			if (title != null && title.length() > 0) {
				String artist =item.artist;
				String album =item.album;
				String year =item.year;
				boolean haveArtist =artist != null && artist.length() > 0;
				boolean haveAlbum =album != null && album.length() > 0;
				boolean haveYear =year != null && year.length() > 0;
				
				if (haveArtist || haveAlbum || haveYear) {
					title +=" (";
					if (haveArtist) {
						title +=artist;
						if (haveAlbum) {
							title +=", " + album;
						}
						if (haveYear) {
							title +=", " + year;
						}
					}
					else if (haveAlbum) {
						title +=album;
						if (haveYear) {
							title +=", " + year;
						}
					}
					else if (haveYear) {
						title +=year;
					}
					title +=")";
				}

				if (item.hasUrl()) {
					// Add the URI location.
					if (title.length() > 0) {
						title +=" ";
					}
					title +=item.uri;
				}
				text =title;
			}
			else {
				String location =item.uri;
				if (location != null && location.length() > 0) {
					text =item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets the track as a sound once the storage permission is granted.
	 */
	private void requestStorageAndSet(int type, int index) {
		// Stores the request first so the async permission result can find it. Storage not
		// granted: either a rationale dialog leads to the request or the request is made at once,
		// with the sound type as request code. Already granted: the sound is set now and the
		// request cleared.
		permissionRequestType =type;
		permissionTrackIndex =index;
		// Check for write permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
	                    case Dialog.BUTTON_POSITIVE:
		                	// Uses the stored field, which still holds the type given to this
		                	// method unless the request was cleared in between.
		                	ActivityCompat.requestPermissions(Audio457220.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType); 	
		                	break;
	                    case Dialog.BUTTON_NEGATIVE:
	                		permissionRequestType =-1;
	                		permissionTrackIndex =-1;
	                		break;
	                    default:
	                		permissionRequestType =-1;
	                		permissionTrackIndex =-1;
	                		break;
	                    }
	                }
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                		permissionRequestType =-1;
                		permissionTrackIndex =-1;
					}
				});
			}
			else {
            	ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type); 
			}
            return;
		}
		else {
			switch (type) {
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
    		permissionRequestType =-1;
    		permissionTrackIndex =-1;
		}
	}

	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";

	}

	/**
	 * Returns the label of the given ringtone type.
	 */
	private String getSoundTypeLabel(int type) {
		// Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " +type);	
		}
	}

	/**
	 * @param status the text to show as the track title
	 */
	private void setTrackTitle(String status) {
		// The text is stored even when the view is missing, so the saved state and later
		// comparisons still see it.
		statusText =status;

		if (trackTitleView == null) {
			trackTitleView =(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/* (non-Javadoc)
	 * @see com.vellelor.westlifefullalbum.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Expands the playlist in a service.
	 */
	private void expandPlaylist() {
		// The builder goes into the manager's static slot before the intent is sent; the intent
		// carries the track array resource ids and asks the manager to save after expanding. The
		// result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio457220_PlaylistManager.class);
		PlaylistExpander expander =new PlaylistExpander(this);
		expander.path ="Audio457220/playlist_884254_495624_457220";
		expander.expandMode =ExpandMode.AUTOMATIC;
		expander.shuffleMode =getPlaylistMode();
		expander.repeatMode =getRepeatMode();
		expander.ownerClassName =getClass().getName();
		Audio457220_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457220_track_files);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457220_track_titles);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457220_track_descriptions);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457220_track_types);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457220_playlist.json");
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Binds the playlist to the list and starts any pending auto-play.
	 */
	private void refreshList() {
		// Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
		// saved row.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Adapter hasn't been bound yet.
			PlaylistAdapter adapter =new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457220);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is written by savePlaybackState; 0 is used when nothing was saved.
		SharedPreferences prefs =getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index =prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (playlist != null && audioService != null) {
			boolean same;
			if (autoPlayTrackIndex >= 0) {
				same =playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or is paused on a different
				// playlist. In every case the request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex =-1;
				autoPlayPending =false;
			}
			else if (autoPlayPending) {
				same =playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				autoPlayPending =false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named file shared by every activity using this name, holding the shuffle and repeat
		// modes; the list position uses getPreferences, which is private to this activity class.
		return getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode, falling back to the playlist's or the service's.
	 */
	private RepeatMode getRepeatMode() {
		// Reads the stored name with OFF as default; Enum.valueOf throws IllegalArgumentException
		// for a stored name that matches no constant.
		RepeatMode mode =null;
		SharedPreferences prefs =getPrefs();
		if (prefs != null) {
			mode =RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			mode =RepeatMode.OFF;
			if (playlist != null) {
				mode =playlist.repeatMode;
			}
			else if (audioService != null) {
				mode =audioService.getRepeatMode();
			}
		}
		return mode;
	}

	/**
	 * Returns the saved shuffle mode, falling back to the playlist's or the service's.
	 */
	private ShuffleMode getPlaylistMode() {
		// Same pattern as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
		ShuffleMode mode =null;
		SharedPreferences prefs =getPrefs();
		if (prefs != null) {
			mode =ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode =ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				mode =playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode =audioService.getShuffleMode();
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and the playlist state.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, with -1 (no row fully visible) mapped to 0, plus
			// the playlist's state and current index; commit writes synchronously.
			int index =layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) { 
				index =0;
			}
			SharedPreferences prefs =getPreferences(MODE_PRIVATE); 
			if (prefs != null) {
				SharedPreferences.Editor editor =prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}  
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M, WRITE_SETTINGS is granted at install, so the check returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Saves the playlist in a service.
	 */
	private void savePlaylist() {
		// Hands the playlist over through the manager's static slot and then starts the SAVE
		// request; the PLAYLIST_SAVED broadcast is ignored.
		Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.action.SAVE", null, this, Audio457220_PlaylistManager.class);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457220_playlist.json");
		Audio457220_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping its current track.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// A service with no playlist just receives the new one. If its playlist equals the old
		// local one, the new list keeps its own index. If it is a different playlist altogether,
		// the service is left alone. Otherwise the playing track is found in the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist current =audioService.getPlaylist();
			if (current != null) {
				Playlist.logState();
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The playlist is new, but the current track is the same.
					int index =current.getCurrentIndex();
					// The old index is trusted only if its item is still the service's current
					// item; otherwise the item is searched for, then its URI alone. Example: a
					// track at index 4 of the old list that sits at 2 in the new list makes 2
					// current.
					if (index == -1 || !AudioItem.areEqual(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem =audioService.getCurrentItem();
						if (curItem != null) {
							index =newPlaylist.indexOf(curItem);
							if (index == -1) {
								// Try to find it by location alone.
								index =newPlaylist.indexOf(curItem.uri);
							}
						}
						else {
							index =-1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the rows draw the right play
				// or pause marks.
				newPlaylist.playbackState =audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition =0;
		}
	}

	/**
	 * @param mode the repeat mode to show
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		// OFF shows the plain repeat icon in the alt color; ONE_TRACK and ALL_TRACKS show the
		// repeat-one and repeat icons in the accent color.
		ImageView repeatButton =(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			default:
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(themeAltColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(themeAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(themeAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * @param mode the shuffle mode to show
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		// SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL also resets
		// the drawable.
		ImageButton shuffleButton =(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			default:
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(themeAltColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(themeAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shows the refresh progress, or remembers to do so once the menu item exists.
	 */
	private void showRefreshAction() {
		// Expands the refresh item's action view when the item exists; otherwise records the
		// request for onCreateOptionsMenu to replay.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady =false;
		}
		else {
			startProgressWhenReady =true;
		}
	}

	/**
	 * Hides the refresh progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady =false;
	}

	/**
	 * @param isPlaying whether the service is playing
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause is shown only when the service is playing this playlist; exactly one of play and
		// pause is visible.
		boolean showPause =isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton =(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton =(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @param status the current time text
	 */
	private void setCurrentTimeText(String status) {
		if (currentTimeView == null) {
			currentTimeView =(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(status);
		}
	}

	/**
	 * @param status the total time text
	 */
	private void setTotalTimeText(String status) {
		if (totalTimeView == null) {
			totalTimeView =(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(status);
		}
	}

	/**
	 * @param index the track to play
	 */
	private void playTrackAt(int index) {
		// The local index is always set, but playback starts only when the adapter returns an item
		// and the service is known.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =(adapter != null? (AudioItem)adapter.getItem(index): null);
		if (item != null && audioService != null) {
			// Start playing at the tapped position.
			audioService.setPlaylist(playlist);
			audioService.startPosition =0;
			audioService.setAutoResume(false);

			Intent intent =new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Nulled so the title view is looked up again and updated.
			trackTitleView =null;

			// When not bound, the play intent itself is used to bind, and onServiceConnected later
			// draws the controls.
			if (!serviceBound) {
				serviceBindRequested =true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Updates the seek bar, times, title and play/pause buttons from the audio service.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call; with no seek bar nothing is drawn.
		seekBar =(SeekBar) findViewById(R.id.seekbar); 
		if (seekBar == null) {
			return;  
		}

		if (audioService != null && isPlayingThisPlaylist()) {
			// Set the progress bar for this playlist.
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when missing or showing no_track, so other text
				// already shown is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int time =audioService.getCurrentPosition();
				String text ="0:00";
				if (time != -1) {
					seekBar.setProgress(time);
					text =TimeFormatter.format(time);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(text);
				text ="0:00";
				int total =audioService.getDuration();
				if (total != -1) { 
					text =TimeFormatter.format(total);
				}
				setTotalTimeText(text);
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Only user drags seek, and only while the service plays this playlist; the time
				// text follows the drag either way.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Update the current display text.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseVisibility(audioService.isPlaying());
		}
		else {
			// When the service plays something else, or nothing, every control returns to its idle
			// state and the list redraws.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink(); 
			RecyclerView.Adapter adapter =recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetBlink() {
		// Stops blinking and leaves the time visible, whichever phase the blink was in.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The lookup has finished, so no loading is pending any more.
	 */
	void clearTrackInfoRequest() {
		pendingTask =null;
		pendingTrackItem =null;
	}

	/**
	 * The new info is shown from its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY =0;
	}

	/**
	 * Scrolls an info view that is already built back to its top.
	 */
	void scrollTrackInfoToTop() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/**
	 * Fills the track info fields and shows the "Track Info" dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		// Clears the pending lookup, then posts the UI work to the handler so it runs on the main
		// thread even when called from a background thread. Dialog 3 is removed and dialog 2 shown
		// with fresh fields.
		pendingTask =null;
		pendingTrackItem =null; 
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {				
					removeDialog(3);

					String info ="";
					// Only real metadata adds the server summary; identity with
					// TrackMetadata.empty() means no data. A non-empty song title is appended
					// under the track title after a blank line.
					if (result != null && result != TrackMetadata.empty()) {
						String newline =System.getProperty("line.separator");
						trackInfoTitle =result.getSongTitle().length() > 0? item.title + newline + newline + result.getSongTitle(): item.title;
						// A non-zero status shows the online text, zero the offline text.
						info =getString(result.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newline;
						info +=getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
						info +=getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
						info +=getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
						info +=getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle =item.title;
					}
					trackInfoShoutcast =info;
					trackInfoArtist ="";
					trackInfoAlbum ="";
					trackInfoYear ="";
					trackInfoDescription =item.description;
					trackInfoScrollY =0;
					showingTrackInfo =true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private boolean isDifferentFromLastHtml(String result) {
		// A null URI counts as not different, so no fetch is started for it.
		return result != null && !result.equals(lastBadHtml);
	}

	/**
	 * The local playlist is shuffled here; the service's playlist is shuffled only when it is a
	 * different instance, so a shared object is not shuffled twice. The mode is then stored and,
	 * when a message is given, toasted.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode =mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist castList =(audioService != null? audioService.getPlaylist(): null);
		if (castList != null) {
			castList.shuffleMode =mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null? !castList.isSameInstance(playlist): true) {
					castList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs =getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor =prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		} 
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores it; the
	 * options menu passes a null message, so no toast appears.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode =mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs =getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor =prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		} 
	}

	/**
	 * Asks the manager to load the saved playlist JSON; the maximum age is passed unchanged in
	 * milliseconds, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.action.LOAD", null, this, Audio457220_PlaylistManager.class);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457220_playlist.json");
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the user to allow writing the system settings.
	 */
	private void requestWriteSettings(final int requestType, final int index) {
		// Remembers the request, then asks first. OK opens the system write-settings screen for
		// this package with request code 50, handled in onActivityResult; cancel, back and any
		// other button clear the request.
		this.permissionRequestType =requestType;
		this.permissionTrackIndex =index;
	    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent =new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.vellelor.westlifefullalbum"));
                    startActivityForResult(intent, 50);
                    break;
                case Dialog.BUTTON_NEGATIVE:
            		permissionRequestType =-1;
            		permissionTrackIndex =-1;
                    break;
                default:
            		permissionRequestType =-1;
            		permissionTrackIndex =-1;
            		break;
                }
            }
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
        		permissionRequestType =-1;
        		permissionTrackIndex =-1;
			}
		});
    }

	/**
	 * @param message
	 * @param clickListener
	 * @param cancelListener
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
		setPositiveButton(android.R.string.ok, clickListener).
		setNegativeButton(android.R.string.cancel, clickListener).
		setOnCancelListener(cancelListener).
		create().show();
	}

	/**
	 * @param message the text to show
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast =Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * @param themeColor the control color, or -1 to use the toolbar theme's
	 */
	private void applyToolbarTheme(int themeColor) {
		// -1 takes the accent from the toolbar theme's primary color, any other value is used as
		// given. The alt color is derived from the accent through the theme's inactive color;
		// accent goes to play, pause, skip, title and times, alt to shuffle and repeat.
		if (themeColor == -1) {
			int style =ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				themeColor =ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, style)); 
				themeAccentColor =themeColor;
			}
		}
		else {
			themeAccentColor =themeColor;
		}
		themeAltColor =themeAccentColor;

		int style =ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			themeAltColor =ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, style), themeAccentColor); 
		}

		ImageView button =(ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(themeAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button =(ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView text =(TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(themeAccentColor);
		}
		text =(TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeAccentColor);
		}
		button =(ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(themeAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button =(ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(themeAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button =(ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(themeAltColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button =(ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(themeAltColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		text =(TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeAccentColor);
		}
	}

	/**
	 * @param trackIndex the track to use
	 * @param ringtoneType the RingtoneManager type
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and phone service for ringtones. Only then does SetRingtoneService get the item, folder
		// and type; every failure shows a toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(Audio457220.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item =null;
			if (playlist.isValidIndex(trackIndex)) {
				item =playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Audio457220.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio457220.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Audio457220.this, SetRingtoneService.class);
				intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(Audio457220.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio457220.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the intent that starts playback of the track once its download is ready.
	 */
	private PendingIntent getIntentForTrack(final AudioItem item, int trackIndex) {
		// Builds a PLAY intent for the track with the playlist id, manager prefix and title, plus
		// a nested pending intent that reloads the playlist file. Each pending intent gets a new
		// request code because, with flags 0, an equal intent under the same code would reuse the
		// existing pending intent and its old extras.
		int requestCode =IdGenerator.next();
		final Playlist playlist2 =playlist;
		String trackTitle =item.title;
		Intent intent =new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
		if (playlist2 != null) {
			intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", playlist2.id);
		}
		intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio457220_PlaylistManager.getPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", trackTitle);
		}
		
		// Create a pending intent to reload the playlist.
		Intent refreshIntent = Audio457220_PlaylistManager.createLoadIntent(this, "Audio457220_playlist.json");
		intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0));
		
		return PendingIntent.getService(this, requestCode, intent, 0);
	}
	 
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if ("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }


    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action)) {
				String playState =intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
				intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);

		        switch (PlaybackState.valueOf(playState)) {
		        // Preparing already shows the pause button and resets the progress, before any
		        // audio plays.
		        case Preparing:
		        	if (audioService != null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	updatePlayPauseVisibility(true);
		        	resetBlink();
		    		if (seekBar != null) {
		    			seekBar.setProgress(0);
		    		}
		    		setCurrentTimeText("0:00");
		        	break;
		        case Stopped:
					if (seekBar == null) {
						seekBar =(SeekBar) findViewById(R.id.seekbar); 
					}
			    	if (seekBar != null) {
			    		seekBar.setProgress(0);
			    	}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					resetBlink();
					// A stopped track clears the title unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
		        	break;
		        case Paused:
					updatePlayPauseVisibility(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
		        	break;
		        case Playing:
		        	// refreshPlaybackUi restarts the once-a-second progress poll for the playing
		        	// track.
		        	refreshPlaybackUi();
		        	updatePlayPauseVisibility(true);
		        	resetBlink();
		        	break;
		        default:
		        	break;
		        }
				// The list redraws after every state change so the row marks follow playback.
				RecyclerView.Adapter adapter =recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
		    	if (seekBar != null) {
					// A seek reported by the service moves the bar and time text at once, without
					// waiting for the next poll.
					int offset =intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
			    	seekBar.setProgress(offset);
					setCurrentTimeText(TimeFormatter.format(offset));
		    	}
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying =intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
				// Blank text becomes no_track; non-blank text becomes empty while the service is
				// stopped and the title is not no_track.
				boolean blank =nowPlaying == null || nowPlaying.length() == 0;
				if (blank) {
					nowPlaying =getString(R.string.no_track);
				}
				if (!blank) { 
					if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Clear the track title, but only after the track stops.
						nowPlaying ="";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message leaves it
				// unchanged.
				String error =intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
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
     * LOADED and EXPANDED adopt the manager's playlist the same way; NOT_LOADED triggers an
     * expansion and an ERROR while expanding hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if ("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares with the old
				// list: true when the service has no playlist or the same one.
				boolean samePlaylist =(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The stored modes override those carried by the loaded playlist.
				RepeatMode repeatMode =getRepeatMode();
				ShuffleMode shuffleMode =getPlaylistMode();
				Playlist p =Audio457220_PlaylistManager.getCurrentPlaylist();
				if (p != null) { 
					playlist =p;
					playlist.repeatMode =repeatMode;
					playlist.shuffleMode =shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
					// A freshly loaded playlist is saved again through the manager.
					savePlaylist();
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition =0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist =(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
	
				RepeatMode repeatMode =getRepeatMode();
				ShuffleMode shuffleMode =getPlaylistMode();
				Playlist p =Audio457220_PlaylistManager.getCurrentPlaylist();
				if (p != null) { 
					playlist =p;
					playlist.repeatMode =repeatMode;
					playlist.shuffleMode =shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition =0;
					}
				}
				// Runs even when no playlist came back, so the progress never stays on after an
				// expansion.
				hideRefreshAction();
			}
			else if ("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value =intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status =PlaylistStatus.valueOf(value);
					switch (status) {
	    			case ERROR_LOADING:
	    				break;
	    			case ERROR_SAVING:
	    				break;
	    			case ERROR_EXPANDING:
	    				hideRefreshAction();
	    				break;
					}
				}
			}
		}
	}

}
