/*
 * Shows one audio playlist in a RecyclerView above a control bar (play, pause, previous, next,
 * seek bar, shuffle and repeat), and drives playback by binding to AudioService and sending it
 * action intents. The playlist is either built directly from resource arrays or loaded, expanded
 * and saved as a JSON file by Audio457226_PlaylistManager, whose results arrive as local
 * broadcasts in PlaylistManagerReceiver. AudioServiceReceiver updates the controls from playback
 * broadcasts, but only while the service holds this activity's playlist. Per-track context menus
 * share text, show metadata dialogs, and set a track as a ringtone, notification or alarm sound
 * through SetRingtoneService after write-settings and storage permission checks. The service
 * binding and all three receivers are set up in onStart and released in onStop, and the shuffle
 * and repeat modes persist in shared preferences.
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

public class Audio457226 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// context menu groups; the first three also serve as permission request codes
	private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
	/**
	 * Group id for the track-info entry; onPrepareDialog starts the metadata lookup once the
	 * progress dialog for this entry appears.
	 */
	private static final int AUDIO_CONTEXT_MENU_TRACKINFO = 6;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_DELETE_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_START_ITEM = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_ITEM = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_ITEM = 17;
	private static final int AUDIO_CONTEXT_MENU_RESTART_ITEM = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

	/**
	 * Dialog ids for showDialog and onCreateDialog. DIALOG_TRACK_INFO has the same value as
	 * AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, but dialog ids and menu groups are read by different
	 * callbacks, so the two never meet.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. It is answered in onActivityResult,
	 * separately from the storage-permission codes 1 to 3 that onRequestPermissionsResult
	 * receives.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean enabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;

	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set when bindService is
	 * issued and is cleared only in onStop, so onStart never issues a second bind while one is
	 * already pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;

	/**
	 * Stays -1 until onCreate resolves the app-name string resource, which the share messages use
	 * when no track text exists.
	 */
	int sourceId = -1;

	private boolean cacheServiceBound;

	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * pendingRequestCode and pendingTrackIndex hold the sound type (one of the first three menu
	 * groups) and the row while a permission dialog or the settings screen is open. -1 means
	 * nothing is pending; denial, cancel and every permission result reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start as translucent white and are replaced in applyToolbarColors from the
	 * toolbar theme or palette; activeColor tints the playback controls and inactiveColor the
	 * shuffle and repeat indicators.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item. progressPending
	 * records a refresh animation that was requested before that menu item existed, so that
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible; the blinker runs while
	 * this playlist is paused and is stopped by stopBlinking, which also leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Once-a-second poll of the service position, started from updatePlaybackUi. It re-posts
	 * itself only while the service reports playing, so a pause or stop ends the loop on its next
	 * run. A position of -1 still goes to the seek bar, but the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance state, and compared with the no_track string to decide whether the title needs
	 * refreshing.
	 */
	private String statusText;
	/**
	 * Created with the activity, so the runnables posted to it (the info dialog and the error and
	 * fallback runnables) run on the thread the activity was constructed on.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries the service in serviceRef; the null checks below allow for get()
			// returning nothing.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null)
			{
				// blink the time display while this playlist is paused in the service
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}

			// if the service already holds this playlist, use the service's copy;
			// otherwise hand this activity's playlist to the service
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					else
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A requested AutoPlayTrack takes precedence over autoPlayFirst. Both flags
					// are cleared once used, so a later reconnect does not start playback again.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}

			// The icons show the persisted modes, because loadShuffleMode and loadRepeatMode read
			// preferences before the playlist or the service.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// After connecting, the shared cache file is selected and mergeAndDeleteCache is
			// called with this activity's own cache file name.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio457226_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The queued cache listener belongs to the connection that was lost, so it is dropped
			// here.
			queuedTask = null;
		}
	};
	/**
	 * Stream URI of the last HTML fetch; isNewHtml compares against it, and it survives recreation
	 * under the key LastBad7Html.
	 */
	volatile String lastHtml;
	private boolean autoPlayFirst;
	private boolean playlistExpandable;
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * The trackInfo fields hold the text last shown in the info dialog. fillTrackInfo fills them,
	 * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
	 * after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata lookup is in flight for this item; metadataTask is the running
	 * task, which cancel and destroy stop. Both are cleared together when the lookup ends.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask metadataTask;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheListener queuedTask;
	boolean showingTrackInfo;
	private View trackInfoView;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio457226_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the system write-settings screen. resultCode is ignored because
		// canWriteSettings reads the real permission state. If writing is now allowed, the saved
		// set-as-sound request resumes; otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					startSetAsSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// play the current playlist
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts at the playlist's current selection, or at index 0 when no
					// playlist is loaded.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Audio457226.this, audioService.getClass()));
				}
				return;
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio457226.this, audioService.getClass()));
				}
				return;
			}
			else if (id == R.id.prev)
			{
				// While the service is playing this playlist, previous and next go through the
				// service. Otherwise only the local selection moves and the list redraws to show
				// it, without starting any sound.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Audio457226.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio457226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, Audio457226.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio457226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle is a two-state toggle; the mode read from preferences decides the new
				// mode and its toast.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step persists
				// the new mode and shows a toast.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem)
	{
		boolean retval = false;
		// Track menu entries are added with the action as the group id and the track position as
		// the item id, so the item id is the row and the group id selects the action. Item id -1
		// is not a track entry and is passed to the superclass.
		int rowNum = contextItem.getItemId();
		if (rowNum == -1)
		{
			retval = super.onContextItemSelected(contextItem);
			return retval;
		}
		int extra = contextItem.getGroupId();

		// Every handled group reports true; only the default branch asks the superclass.
		retval = true;

		switch (extra)
		{
			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowNum);
					if (audioItem != null)
					{
						// Only cacheable, non-live items can be downloaded. A PLAY intent for
						// AudioService is built with the row, the playlist id, the manager prefix
						// and the title, plus a PendingIntent that reloads the saved playlist
						// JSON, and it is wrapped for the cache service's autoplay.
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							PendingIntent autoPlayIntent = null;
							// Each of the two PendingIntents gets its own request code from
							// IdGenerator.
							int pendingIntentId = IdGenerator.next();
							Playlist playlist = Audio457226.this.playlist;
							String name = audioItem.title;

							Intent playTrackIntent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null, Audio457226.this, AudioService.class);
							playTrackIntent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", rowNum);
							playTrackIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playTrackIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID", playlist.id);
							}
							playTrackIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio457226_PlaylistManager.getActionPrefix());
							if (name != null && !name.isEmpty())
							{
								playTrackIntent.putExtra("com.vellelor.westlifefullalbum.extra.TITLE", name);
							}
							Intent loadPlaylistIntent = Audio457226_PlaylistManager.createLoadIntent(Audio457226.this, "Audio457226_playlist.json");

							playTrackIntent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio457226.this, IdGenerator.next(), loadPlaylistIntent, 0));

							autoPlayIntent = PendingIntent.getService(Audio457226.this, pendingIntentId, playTrackIntent, 0);

							if (autoPlayIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same URI and autoplay intent starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", true);
									intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								retval = true;
								Toast.makeText(Audio457226.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return retval;
							}
						}
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_START_ITEM:
			case AUDIO_CONTEXT_MENU_PLAY:
			{
				playTrackAt(rowNum);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case AUDIO_CONTEXT_MENU_RINGTONE:
			{
				// Setting a sound needs two grants. Write-settings is checked here, and without it
				// a dialog leads to the system screen, with onActivityResult resuming afterwards.
				// External storage is checked in startSetAsSound.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						startSetAsSound(AUDIO_CONTEXT_MENU_RINGTONE, rowNum);
					}
					else
					{
						startWriteSettingsRequest(AUDIO_CONTEXT_MENU_RINGTONE, rowNum);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						startSetAsSound(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, rowNum);
					}
					else
					{
						startWriteSettingsRequest(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, rowNum);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						startSetAsSound(AUDIO_CONTEXT_MENU_ALARM_SOUND, rowNum);
					}
					else
					{
						startWriteSettingsRequest(AUDIO_CONTEXT_MENU_ALARM_SOUND, rowNum);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_SHARE:
			{
				if (shareEnabled)
				{
					String message = null;
					// With no playlist or no item at the row, a toast is shown and message stays
					// null, so no share intent is sent.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(rowNum);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								message = getString(R.string.listening_to, AppStrings.getAppName(Audio457226.this, sourceId));
							}
							else
							{
								message = nowPlayingText;
							}
						}
						else
						{
							Toast.makeText(Audio457226.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio457226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					Intent share = null;
					if (message != null)
					{
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, message);
					}
					if (share != null)
					{
						startActivity(share);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_PAUSE_ITEM:
			{
				// Pause and stop act only when the row is the current track of the same playlist
				// the service holds. Other rows fall through and still report the item as handled.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(rowNum);
					if (isCurrentTrack)
					{
						// startPosition and autoResume are reset before the pause or stop action
						// is sent to the service.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
						return true;
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_STOP_ITEM:
			{
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(rowNum);
					if (isCurrentTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
						return true;
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowNum);
					if (audioItem != null)
					{
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_DELETE_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(rowNum);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_RESTART_ITEM:
			{
				// For the playing track the service seeks to 0 and the cached progress is cleared.
				// For any other row only the cached progress is reset, which needs the cache
				// service. The list redraws when either branch changed something.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(rowNum);
					if (isCurrentTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemKey(rowNum), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemKey(rowNum), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_DELETE:
			{
				// Deletion goes to the bound cache service, or through a DELETE intent that starts
				// it.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowNum);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_TRACKINFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowNum);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			default:
			{
				retval = super.onContextItemSelected(contextItem);
				break;
			}
		}
		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts from the audio, ringtone and playlist services reach this activity
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio457226_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// hide the stub if nothing could be inflated
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and kept in fields; updatePlayPauseButtons reuses them to
		// swap their visibility.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since it is used without a null check here and
		// throughout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
		{
			sourceId = AppStrings.getAppNameResId(Audio457226.this);
		}
		boolean handled = false;
		// Restores the track-info state. handled is true when a lookup was running at save time,
		// which later forces the playlist load to use a max age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			handled = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// After recreation the saved value wins over the launch extra. Once autoplay has run
			// it is saved as -1, so the same request is not repeated.
			autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is already loading, no new load is sent. The refresh flags are
		// computed on a fresh start only, and the refresh animation shows if an expansion is
		// running.
		boolean isLoading = Audio457226_PlaylistManager.isLoading(this);
		if (!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio457226_track_types, R.array.Audio457226_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// While restoring a lookup or an open info dialog the max age is 0; otherwise it
				// is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMillis = handled || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio457226/playlist_884254_495624_457226";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio457226_track_files, R.array.Audio457226_track_titles, R.array.Audio457226_track_descriptions, R.array.Audio457226_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = loadShuffleMode();
				withTracks.repeatMode = loadRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshAdapter();
			}
		}
		else
		{
			// show progress if expanding the playlist files
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio457226_track_types, R.array.Audio457226_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean expanding = Audio457226_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display rotation is recorded once, at creation.
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take its colour from the toolbar theme instead of a
		// palette.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater infl = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll position.
				trackInfoView = infl.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio457226.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						// Both OK and cancel clear showingTrackInfo, so a closed dialog is neither
						// refilled nor restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Cancelling stops the running task and removes the dialog so the next
						// request builds a new one; when no task exists, cancel changes nothing.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action as the group id and the position as the item id, which is how
		// onContextItemSelected decodes them. Invalid positions get no entries.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(AUDIO_CONTEXT_MENU_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled)
				{
					// The ringtone entry appears only on devices that report a phone type.
					if (hasTelephony())
					{
						menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled)
				{
					menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so it cannot deliver results to a destroyed activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// With the share action visible, the item is forced into the toolbar with a share
				// icon; otherwise it is removed from the menu.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. An animation requested before the
		// menu existed starts now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String message = "";
				// The share text prefers the service's now-playing text plus the current item's
				// URL, then the local current item's text, and falls back to a message with the
				// app name when neither produced anything.
				boolean serviceIsActive = audioService != null && audioService.hasTrack();
				if (serviceIsActive)
				{
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, name);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppStrings.getAppName(Audio457226.this, sourceId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(share);
				retval = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position and playback state are saved before the playlist is rebuilt
				// from the resource arrays.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio457226.this, audioService.getClass()));
				}
				retval = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// The repeat entries report handled only when a playlist exists; without one the
				// superclass also receives the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			}
		}
		if (!retval)
		{
			retval = super.onOptionsItemSelected(item);
		}
		else
		{
			retval = true;
		}
		return retval;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Keeps the list position and playback state in the activity preferences each time the
		// screen is left.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each optional section (artist, album, year, stream status, description) shows its
			// heading, separator line and text only when its value is non-empty, and hides all
			// three otherwise. A missing title shows the track_has_no_title string.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling earlier would be clamped to the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				// A live stream is fetched only when its URI differs from lastHtml. For the same
				// URI, empty metadata is shown at once without a network call.
				boolean isStream = item.type.isLiveStream();
				if (isStream)
				{
					if (isNewHtml(item.uri))
					{
						gettingTrackInfo = item;
						HtmlFetchTask.ItemCallback streamListener = new Audio457226ItemCallback(this, item);
						HtmlFetchTask streamTask = new HtmlFetchTask(streamListener);
						metadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;
					TrackInfoListener metadataListener = new Audio457226TrackInfoListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						metadataTask = assetTask;
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder, so folder "music"
							// and uri "a.mp3" open "music/a.mp3". A null or empty folder uses the
							// uri unchanged.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the lookup state is cleared and a
							// runnable is posted with the item.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								handler.post(new Audio457226ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(metadataListener);
						metadataTask = localTask;
						localTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
			{
				// With no item to look up, the error runnable is posted instead.
				handler.post(new Audio457226TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the persisted shuffle and repeat modes each time
		// the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = loadShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes here are the sound menu groups passed by startSetAsSound. A grant applies
		// the matching RingtoneManager type to pendingTrackIndex. The pending pair is cleared
		// whatever the outcome.
		switch (requestCode)
		{
			case AUDIO_CONTEXT_MENU_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, the activity resynchronises with the manager on return: an
		// EXPANDED status triggers a new expansion, and a SAVED status a load with a one-day max
		// age.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio457226_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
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
		Object retval = null;
		// The flag is set before a configuration change and cleared in onPause.
		retainingInstance = true;
		retval = super.onRetainCustomNonConfigurationInstance();

		return retval;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, and only while the info dialog is showing;
		// otherwise the last stored value stays in the field.
		if (showingTrackInfo && trackInfoView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds with a START action and auto-create, so the service exists even before anything
		// plays. The null checks on the receivers keep a repeated onStart from registering any
		// receiver twice.
		playerType = PodcastPreferences.getPlayerType(Audio457226.this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceReceiverFilter = new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
			audioServiceReceiverFilter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
			audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The controls are brought up to date at once; if the service is not connected yet,
		// onServiceConnected calls this again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// The playlist is saved when the activity stops, unless the manager is still saving or
			// expanding.
			if (!Audio457226_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so the next updatePlaybackUi looks them up again and, with
		// trackTitleView null, also refreshes the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int paletteColor)
	{
		// -1 means the swatch gave no title colour; in that case only the control tints are
		// recomputed.
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(paletteColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the text inside the listening_to string. For example, title "Song", artist "A" and
	 * year "1999" with no album give "Song (A, 1999)", followed by a space and the URL when the
	 * item has one. An item without a title uses its URI alone.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String content = "";
		if (audioItem != null)
		{
			String name = audioItem.title;
			if (name != null && name.length() > 0)
			{
				boolean hasAbout = false;

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				hasAbout = hasArtist || hasAlbum || hasYear;

				if (hasAbout)
				{
					content = name + " (";

					if (hasArtist)
					{
						content += artist;
						if (hasAlbum)
						{
							content += ", " + album;
						}
						if (hasYear)
						{
							content += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							content = content + album;
							if (hasYear)
							{
								content = content + ", " + year;
							}
						}
						else if (hasYear)
						{
							content = content + year;
						}
					}
					content += ")";
				}
				else
				{
					content = name;
				}

				if (audioItem.hasUrl())
				{
					if (content.length() > 0)
					{
						content += " ";
					}
					content += audioItem.uri;
				}
			}
			else
			{
				String address = audioItem.uri;
				if (address != null && address.length() > 0)
				{
					content = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, content);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) as listIndex, which
	 * refreshAdapter scrolls back to, together with the playlist's playback state and current
	 * track. These go to the per-activity preferences, not the file that holds the modes.
	 */
	private void savePlaybackState()
	{
		int index = -1;

		if (layoutManager != null)
		{
			int spanIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (spanIndex == -1)
			{
				spanIndex = 0;
			}
			index = spanIndex;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Hands the live playlist object to the manager before starting the SAVE action, which writes
	 * it to the playlist JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.action.SAVE", null, Audio457226.this, Audio457226_PlaylistManager.class);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457226_playlist.json");
		Audio457226_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startSetAsSound(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage permission is the second gate for setting a sound. When it is granted, the sound
		// is set at once and the pending pair is cleared. When it is missing, a rationale dialog
		// or a direct request follows, and onRequestPermissionsResult completes it using the
		// request code.
		boolean isGranted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Audio457226.this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
		if (isGranted)
		{
			int soundType = RingtoneManager.TYPE_RINGTONE;
			switch (requestCode)
			{
				case AUDIO_CONTEXT_MENU_RINGTONE:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(trackIndex, soundType);
					break;
				case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(trackIndex, soundType);
					break;
				case AUDIO_CONTEXT_MENU_ALARM_SOUND:
					soundType = RingtoneManager.TYPE_ALARM;
					setAsSound(trackIndex, soundType);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(Audio457226.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRequestPermissionRationale)
			{
				String messageText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The positive button reuses pendingRequestCode so that the
								// permission result maps back to the chosen sound type.
								ActivityCompat.requestPermissions(Audio457226.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showChoiceDialog(messageText, onChoice, onCancel);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio457226.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
	}

	private void setAsSound(int position, int type)
	{
		// Setting a sound needs mounted external storage. Live streams are refused, and a ringtone
		// needs telephony; the item, folder and RingtoneManager type go to SetRingtoneService.
		boolean isExternalStorageReadable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isExternalStorageReadable)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(Audio457226.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(Audio457226.this, SetRingtoneService.class);
						intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(Audio457226.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio457226.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio457226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio457226.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every caller passes one of the three RingtoneManager types, and any other value throws.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so it always counts as
		// allowed there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(Audio457226.this));
	}

	private void startWriteSettingsRequest(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String messageText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app.
						manageWriteSettingsIntent.setData(Uri.parse("package:com.vellelor.westlifefullalbum"));
						Audio457226.this.startActivityForResult(manageWriteSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showChoiceDialog(messageText, onChoice, onCancel);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside tap goes to onCancel.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onChoice, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(Audio457226.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onChoice)
				.setNegativeButton(android.R.string.cancel, onChoice)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private void requestPlaylistLoad(long maxAge)
	{
		Intent playlistManager = new Intent("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.action.LOAD", null, this, Audio457226_PlaylistManager.class);
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457226_playlist.json");
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManager);
	}

	/**
	 * Null never counts as new; any URI other than lastHtml does.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// A cached file counts as present only if the cache service is bound, the name is
		// non-empty and the path it returns exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Metadata that is null or identical to TrackMetadata.empty() leaves only the item title
		// and an empty stream section. Otherwise the song title is added after two line
		// separators, and the status, listener counts and bitrate are each put on their own line.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections for
		// every lookup that passes through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** The lookup has finished, so no loading is pending any more. */
	static void clearTrackInfoRequest(Audio457226 owner)
	{
		owner.metadataTask = null;
		owner.gettingTrackInfo = null;
	}

	/** The new info is shown from its top. */
	static void resetTrackInfoScroll(Audio457226 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	/** Scrolls an info view that is already built back to its top. */
	static void scrollTrackInfoToTop(Audio457226 owner)
	{
		if (owner.trackInfoView != null)
		{
			owner.trackInfoView.scrollTo(0, 0);
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The lookup state is cleared at once. The dialog swap is posted so the progress dialog is
		// removed before the info dialog is shown, with its scroll at the top.
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Attaches a loaded playlist to the service. If the service already holds a different playlist
	 * and the new one is not the same list, the service is left untouched. Otherwise the service's
	 * current track stays selected in the new list, and its playback state is copied across.
	 */
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// When the service's own index is -1 or no longer matches its current item,
					// the track is looked up in the new list, first as an item and then by URI. A
					// miss leaves -1, and the selection is then left unchanged.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void expandPlaylist()
	{
		// Builds an empty playlist shell with the path and saved modes, hands it to the manager,
		// and sends the four resource array ids with save-after-expanding set. The result returns
		// as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent playlistManager = new Intent("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457226_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio457226/playlist_884254_495624_457226";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio457226_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457226_track_files);
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457226_track_titles);
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457226_track_descriptions);
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457226_track_types);
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", "Audio457226_playlist.json");
		playlistManager.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManager);
		startRefreshAnimation();
	}

	/**
	 * The text is stored before the view lookup so it survives a missing view and can be saved in
	 * the instance state.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(final String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(final boolean buttonPlay)
	{
		boolean isPlaying = buttonPlay && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up on every call. When the service holds this playlist, the bar takes
	 * the track duration as its maximum, the position and times are shown and polling starts if
	 * playing. Otherwise everything resets to 0:00 and no_track, and blinking stops.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isListening = false;

			if (audioService != null && isCurrentPlaylistPlaying())
			{
				isListening = true;
			}
			if (isListening)
			{
				seekBar.setEnabled(true);
				boolean isActive = audioService.hasTrack();
				if (isActive)
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service when the view has not been cached
					// yet, or when the stored text is empty or no_track.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				boolean buttonPlay = audioService.isPlaying();
				updatePlayPauseButtons(buttonPlay);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
		boolean noRefreshIcon = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressPending = noRefreshIcon;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Blinking is stopped only once the time view has been found, and the label is left
		// visible.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
		// phone.
		boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name defaults to OFF and is parsed with valueOf, which never returns
			// null. The playlist and service fallbacks below apply only when no preferences object
			// is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Same lookup as loadRepeatMode, with SEQUENTIAL as the default name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and later given each new playlist. The list then scrolls to
		// the saved listIndex.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Audio457226.this, Audio457226.this, Audio457226.this, playlist, R.layout.audio_list_row_audio457226));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay runs only when the service is stopped, or paused on a different
					// playlist, so it never interrupts playback of this list. The request is
					// consumed either way.
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					{
						playTrackAt(0);
					}
					autoPlayFirst = false;
				}
			}
		}
	}

	private void playTrackAt(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index; the playlist index is
		// set first either way.
		AudioItem original = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (original != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes updatePlaybackUi reload the title from the
				// service.
				trackTitleView = null;

				// If the service is not bound yet, the play intent also binds it, and
				// onServiceConnected then refreshes the UI.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color = 0;

			// SHUFFLE keeps the current drawable and only changes the tint to activeColor; an
			// unknown mode gets the plain icon tinted inactive.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color = 0;

			// ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
			// repeat icon, told apart by tint.
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(Audio457226.this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The local playlist is reshuffled when shuffle is turned on.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled separately only when it is a different object, so
			// one shared instance is not shuffled twice.
			boolean different = (playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && different)
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is persisted so loadShuffleMode returns it; menu callers pass a null
				// message and get no toast.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			// Repeat mode is pushed to the service, the local playlist and preferences in turn,
			// and the icon is updated.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				// One Toast is reused, so rapid toggles replace the text instead of queueing more
				// toasts.
				if (toast == null)
				{
					toast = Toast.makeText(Audio457226.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 takes the primary colour of the toolbar theme. When the theme attribute does not
		// resolve, the previous activeColor is kept. inactiveColor is derived from the theme when
		// possible and otherwise equals activeColor.
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(Audio457226.this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(Audio457226.this, themeResId));
				this.activeColor = color;
			}
		}
		else
		{
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio457226.this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(Audio457226.this, toolbarThemeResId), this.activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start tinted inactive; updateShuffleIcon and updateRepeatIcon retint
		// them once a mode is known.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onTrackClicked(int index)
	{
		// Negative positions from the adapter are ignored.
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Receives AudioService broadcasts, but does nothing while the service holds another playlist,
	 * so the controls never show a different list's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
				intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf; a null or unknown name would throw here.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)Audio457226.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are applied only while a seek bar is cached; onStop drops it.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text that arrives while the service is stopped and
				// the title is not no_track is blanked, matching the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									nowPlaying = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action))
			{
				// A playback error replaces the title with the service's message.
				String message = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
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
	 * Handles PlaylistManager results: loaded or expanded playlists replace the current one, a
	 * failed load falls back to expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				// Computed before the playlist is replaced: true when the service is bound and
				// either has no playlist or holds the same list as the playlist that was showing.
				boolean sameList = audioService != null && (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist loadedPlaylist = Audio457226_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist takes the persisted modes, is attached to the service,
					// shown, and saved back through the manager.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					// When the service was on the old copy of this list, it is switched to the new
					// object.
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The controls are refreshed, and the time label blinks if this playlist is
					// paused in the service.
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				boolean sameList = audioService != null && (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist loadedPlaylist = Audio457226_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Unlike the loaded case, there is no savePlaylist call here; expandPlaylist
					// already asked the manager to save after expanding.
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.vellelor.westlifefullalbum.Audio457226.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusFromIntent = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
				if (statusFromIntent != null)
				{
					// Unknown status names throw in valueOf; only ERROR_EXPANDING needs action
					// here, because an expansion is what shows the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusFromIntent);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist and returns
	 * whether any record changed, so onPostExecute redraws the list only then. The loop checks
	 * isCancelled on every item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio457226 activity;

		CacheSyncTask(Audio457226 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean validateFiles = CacheSettings.isSaveEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the comparison
					// target, so the current item is matched only when this playlist is playing.
					AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(current);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved record stays saved only with file validation on and its
								// file present. A DOWNLOADED record that is not yet saved becomes
								// saved when its file exists, and is reset to NONE otherwise.
								if (cacheItem.saved)
								{
									if (!(validateFiles && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (validateFiles && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-live items start
								// downloading. PLAYING or STREAMING marks on anything other than
								// the current track of this playlist become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadItem(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item now playing gets STREAMING, PLAYING or PAUSED from the
							// service, which also counts as a change.
							if (isPlaying && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the saved and downloaded reconciliation runs;
					// records that need no change skip the changed flag through continue.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved)
								{
									if (validateFiles && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (validateFiles && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
