/*
 * Shows a fixed playlist of audio tracks with a bottom bar of playback controls, and drives a
 * bound playback service by sending it intents while reading its state back through local
 * broadcasts. On start it binds the playback service and registers three local receivers:
 * playback, ringtone and playlist manager. On stop it unbinds, unregisters them and, for an
 * expandable playlist, asks the playlist manager service to save it. The playlist is either built
 * straight from resource arrays or, when expandable, loaded or expanded by the playlist manager,
 * whose broadcasts replace the field and hand the list to the service. Shuffle and repeat modes
 * persist in a private preferences file and are copied into both the local and the service
 * playlist.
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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onTrackClicked and
 * onCreateTrackContextMenu with row positions that are also playlist indices.
 */
public class Audio457217 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about this
	 * screen under the key "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability =
			new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. When the service already holds the same playlist it is replaced
	 * by the service's instance, and after a load or expand broadcast it is replaced by the
	 * playlist manager's copy.
	 */
	private Playlist playlist;
	/**
	 * serviceBound is set by the connection callback and cleared by onStop or a disconnect;
	 * serviceStarting blocks a second bind request in onStart while one is still outstanding, and
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	/**
	 * Copy of the text last passed to setTrackTitle. It is saved across recreation and compared
	 * with the no_track string to decide whether a new now-playing text may overwrite the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * -1 until onCreate resolves the app-name resource id; the id is used to build the fallback
	 * share text.
	 */
	int themeId = -1;
	/**
	 * Starting tints (white with alpha 0xdf) used until applyThemeColors derives them from the
	 * toolbar theme; normalColor tints the transport buttons and time texts, activeColor the
	 * shuffle and repeat indicators.
	 */
	private int normalColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Binding callback for the playback service. The binder hands out a reference to the service
	 * object, which this screen then calls directly for state, position and playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// The later steps test audioService for null before using it, so a missing reference
			// only skips the playlist sync and autoplay.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The bar is refreshed before the playlist is reconciled, so the seek bar and title
			// reflect the service as soon as the binding exists.
			refreshPlaybackUi();
			// A service that is paused on this playlist makes the elapsed time blink, the same as
			// when a Paused broadcast arrives.
			if (audioService != null && isPlayingThisPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// If the service holds a non-empty list that is the same playlist, the screen adopts
			// the service's instance so both share one current index and state; if the service
			// list is null or empty, the screen's list is given to the service. A non-empty but
			// different service list is left alone.
			if (playlist != null && audioService != null) {
				Playlist temp = audioService.getPlaylist();
				if (temp != null && temp.size() != 0) {
					if (playlist.isSamePlaylist(temp)) {
						playlist = temp;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(temp);
						}
					}
				} else {
					// Give playlist to service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A launch track index takes priority over a pending refresh. Both are consumed
				// here, so each starts playback at most once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators follow the stored preferences rather than either playlist's own
			// fields.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Binding callback for the cache service. Once connected it selects the shared cache file and
	 * merges this screen's own cache file into it, deleting the merged file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio457217_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The helper reference is dropped on disconnect so it is not used against a service
			// that has gone.
			bindingHelper = null;
		}
	};
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * the null test in onStart stops a second registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Switches for the track context menu and the share action. Each one gates both adding the
	 * menu entry and handling it when selected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Which sound action and which track wait for a permission answer; -1 in both means nothing is
	 * pending. The permission result, cancel and negative-button paths reset them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private AudioCacheListener bindingHelper;
	private boolean blinkVisible = false;
	/**
	 * Each tick toggles the elapsed-time view between visible and invisible, so the time blinks
	 * while a track is paused. stopBlinking stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	/**
	 * Main-thread handler used to post dialog work from track-info callbacks and error paths.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. A position of -1 is shown as 0:00.
	 * Scheduling stops by itself once isPlaying turns false, and refreshPlaybackUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// If it is still playing, continue to schedule updating the progress bar.
						long delayMillis = 1000L;
						seekBar.postDelayed(progressUpdater, delayMillis);
					}
				}
			}
		}
	};
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; the service
	 * connection or refreshList consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The refresh menu item, kept so its action view can be expanded while the playlist manager
	 * works; null when the menu has not been built or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu expands it later; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track arrays describe a playlist that the playlist manager must expand rather
	 * than one built inline. It decides whether onStop saves the list and whether onRestart
	 * reloads or expands it.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheTask;
	/**
	 * Background lookup for the track-info dialog; cancelled by onDestroy and by cancelling the
	 * progress dialog.
	 */
	TrackInfoTask infoTask;
	private boolean refreshPending;
	/**
	 * Item whose info is being fetched. It survives recreation as a parcelable, so onCreate knows
	 * a lookup was running.
	 */
	AudioItem pendingTrack;
	/**
	 * Compared with a live stream's URL by hasNewHtml; when they match, the station lookup is
	 * skipped and the dialog shows the track alone.
	 */
	volatile String lastHtml;
	/**
	 * Rotation of the default display read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Texts for the track-info dialog, kept in fields and in the saved state so the dialog can be
	 * refilled after recreation; onPrepareDialog hides any row whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog, restored after layout so a reopened dialog shows
	 * the same part of a long description.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Replaced in onStart by the stored player type from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Cancelling with interruption lets the running info task stop early, and a cancelled
		// AsyncTask does not run onPostExecute afterwards. The item and service references are
		// dropped with it.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. The manager's stored status chooses
		// between expanding again and reloading the saved file with a maximum age of 24*60*60*1000
		// = 86,400,000 ms.
		if (playlistExpandable) {
			// We have re-started and still have an expandable playlist.
			AdHelper.refresh();
			PlaylistStatus status = Audio457217_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload if the saved copy is older than a day
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * An empty body, so nothing runs when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio457217_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Return from the system write-settings screen. The result code is not read: the current
		// permission state decides. If granted and a sound request is pending, that request
		// resumes with the same code and track; otherwise the pending pair is cleared.
		if (requestCode == RINGTONE_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Give playlist to service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// The play intent carries the playlist's current index, or 0 when there is no
					// playlist, together with player type 0.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX",
							trackIndex
					);
					intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = getEventName();
					String eventCategory = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist the service moves to the previous track;
				// otherwise only the local cursor moves and the list redraws to mark it, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(Audio457217.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Same split as previous: the service skips forward, or the local cursor advances
				// with the MANUAL reason and the list redraws.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio457217.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to
				// SEQUENTIAL, each with its own toast.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
				// new mode.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id carries the track position, as set when
		// the menu entries were added. Handled groups return true even when their guard fails, so
		// the event is consumed; unknown groups and item id -1 go to the parent.
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (groupId) {
				case 1:
					// Setting a sound needs the system write-settings permission first. Without it
					// the user is asked to grant it, and the request waits in the pending fields
					// until onActivityResult.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
						} else {
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
									itemId);
						}
					}
					return true;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST,
									itemId);
						}
					}
					return true;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_PERMISSION_REQUEST, itemId);
						} else {
							requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST,
									itemId);
						}
					}
					return true;

				case 4:
					// Share text comes from describeTrack, falling back to the app name inside
					// listening_to when it is empty. A missing playlist or item shows a toast and
					// no share intent is started.
					if (shareAllowed) {
						Intent shareIntent = null;
						String shareString = "";
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemId);
							if (item2 != null) {
								shareString = describeTrack(item2);
								if (shareString.length() == 0) {
									shareString = AppStrings.getAppName(this,
											themeId);
									shareString = getString(R.string.listening_to, shareString);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(Audio457217.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio457217.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;

				case 6:
					// Stores the item and opens the progress dialog; the lookup itself starts in
					// onPrepareDialog, which reads pendingTrack.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							item2.type.isLiveStream();
							pendingTrack = item2;
							showDialog(DIALOG_GET_INFO);
						}
					}
					return true;

				case 11:
					// Download-then-play for a cacheable, non-live item. A play intent for this
					// track is wrapped in a PendingIntent, together with a second PendingIntent
					// that reloads this screen's playlist file, and the cache service receives
					// them so playback can start after the download.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if ((item2 != null) && item2.isCacheable()) {
							if (!item2.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator,
								// so it is not matched with an earlier one built from an equal
								// intent.
								int newRequestKey = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String trackTitle = item2.title;
								Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.PLAY", null,
										this, AudioService.class);
								intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
										Audio457217_PlaylistManager.getActionPrefix());
								if ((trackTitle != null) && (!trackTitle.isEmpty())) {
									intent.putExtra(
											"com.vellelor.westlifefullalbum.extra.TITLE",
											trackTitle
									);
								}
								Intent loadIntent =
										Audio457217_PlaylistManager.createLoadIntent(
												this,
												"Audio457217_playlist.json"
										);
								PendingIntent loadPendingIntent =
										PendingIntent.getService(
												this,
												IdGenerator.next(),
												loadIntent,
												0
										);
								intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYLIST_LOAD_INTENT",
										loadPendingIntent
								);
								PendingIntent pendingIntent =
										PendingIntent.getService(
												this,
												newRequestKey,
												intent,
												0
										);
								if (pendingIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// download is requested by starting the cache service with the
									// URI, the autoplay flag and the play PendingIntent as extras.
									if (cacheService != null) {
										cacheService.download(item2.uri,
												false,
												true,
												pendingIntent
										);
									} else {
										Intent autoCacheIntent = new Intent(
												"com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
										);
										autoCacheIntent.putExtra(
												"com.vellelor.westlifefullalbum.extra.FROM_URI",
												item2.uri
										);
										autoCacheIntent.putExtra(
												"com.vellelor.westlifefullalbum.extra.AUTOPLAY",
												true
										);
										autoCacheIntent.putExtra(
												"com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT",
												pendingIntent
										);
										startService(autoCacheIntent);
									}
								} else {
									// Without a PendingIntent nothing is downloaded and the user
									// sees the service error toast.
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG
									).show();
									return true;
								}
								String eventName = getEventName();
								String eventCategory = getActivityTitleForAnalytics();
							}
						}
					}
					return true;

				case 12:
					// Download only: the same checks as download-then-play, without autoplay or
					// any play intent.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if ((item2 != null) && item2.isCacheable()) {
							if (!item2.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(item2.uri);
								} else {
									Intent autoCacheIntent = new Intent(
											"com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									autoCacheIntent.putExtra(
											"com.vellelor.westlifefullalbum.extra.FROM_URI",
											item2.uri
									);
									autoCacheIntent.putExtra(
											"com.vellelor.westlifefullalbum.extra.AUTOPLAY",
											false
									);
									startService(autoCacheIntent);
								}
							}
						}
					}
					return true;

				case 13:
					// Cancelling needs both a playlist and the bound cache service; without either
					// nothing happens.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					return true;

				// Both groups play the chosen track.
				case 14:
				case 15:
					playTrack(itemId);
					String eventName = getEventName();
					String eventCategory = getActivityTitleForAnalytics();
					return true;

				case 16:
					// Pause applies only when the service holds this playlist and the chosen
					// position is its current track; any other row is ignored.
					if ((audioService != null) && (playlist != null)) {
						boolean pauseCurrent =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (pauseCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass()
							);
							startService(intent);
						}
					}
					return true;

				case 17:
					// Stop follows the same rule as pause: only the current track of this playlist
					// in the service is affected.
					if ((audioService != null) && (playlist != null)) {
						boolean stopCurrent =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (stopCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass()
							);
							startService(intent);
						}
					}
					return true;

				case 18:
					// Resets saved progress. For the service's current track the playback is
					// sought to 0 and, when a cache service is bound, the cached progress under
					// the item key is set to 0; for any other track only the cache is reset. The
					// list redraws when anything changed.
					if ((audioService != null) && (playlist != null)) {
						boolean resetCurrent =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						boolean trackChanged = false;
						if (resetCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemKey(itemId), 0);
							}
							trackChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(itemId), 0);
							trackChanged = true;
						}
						if (trackChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				case 19:
					// Deletes the cached copy, directly through the bound cache service or by
					// starting it with a DELETE intent carrying the URI.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item2.uri);
							} else {
								Intent autoCacheIntent = new Intent(
										"com.vellelor.westlifefullalbum.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								autoCacheIntent.putExtra(
										"com.vellelor.westlifefullalbum.extra.FROM_URI",
										item2.uri
								);
								startService(autoCacheIntent);
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}

		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio457217_activity_title);
		// The stub gets its layout at run time; an inflated id of -1 leaves the inflated layout's
		// own id in place, and the buttons are then found by their ids.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId is resolved only once; -1 marks it unset.
		if (themeId == -1) {
			themeId = AppStrings.getAppNameResId(this);
		}
		boolean retrievingTrackInfo = false;
		// Restores the dialog texts, refresh flags and status title saved by onSaveInstanceState
		// under the same keys. A saved pendingTrack marks that a lookup was running when the
		// screen was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				retrievingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent callingIntent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated screen does not autoplay
		// the same track again.
		if (callingIntent != null && savedInstanceState == null) {
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// When the manager is idle, this screen starts the work itself: a load of the saved file
		// for an expandable list, or an inline build otherwise. When the manager is busy, its
		// answer comes later as a broadcast, so only the flags are set and the spinner is shown
		// while it expands.
		if (!Audio457217_PlaylistManager.isLoadingOrExpanding(this)) {
			// No saved playlist yet; check whether this playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio457217_track_types,
					R.array.Audio457217_track_files
			);
			if (playlistExpandable) {
				// Show the refresh item when the list screen is shown.
				refreshNeeded = true;
				// Accept a day-old copy unless we are restoring track info state.
				long maxAgeMillisecs = (!showingTrackInfo && !retrievingTrackInfo) ?
						(24 * 60 * 60 * 1000) :
						0;
				loadPlaylistFile(maxAgeMillisecs);
			} else {
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Tracks are read from four parallel arrays (files, titles, descriptions, types)
				// under the root folder, with shuffle and repeat taken from the stored
				// preferences.
				builder.path = PLAYLIST_ROOT_FOLDER;
				Playlist.PlaylistExpander expander = builder.addTracks(this,
						R.array.Audio457217_track_files,
						R.array.Audio457217_track_titles,
						R.array.Audio457217_track_descriptions,
						R.array.Audio457217_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				// Installs the adapter and scrolls to the stored list position.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio457217_track_types,
						R.array.Audio457217_track_files
				);
			}

			if (Audio457217_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the bar colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				android.support.v7.app.AlertDialog alertDialog;
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Clearing the flag on OK means the saved state no longer
										// reports the dialog as open.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				return alertDialog;
			}

			case DIALOG_GET_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog, so the next showDialog builds it again; with no task set nothing
				// happens.
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingTrack = null;
									Audio457217.this.removeDialog(DIALOG_GET_INFO);
								}
							}
						}
				);
				return progress;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(Audio457217.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.refresh) {
			// The list position is stored before expanding so refreshList can scroll back once the
			// new list arrives.
			saveListPosition();
			expandPlaylist();
			String eventName = getEventName();
			String eventCategory = getActivityTitleForAnalytics();
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				processed = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.share) {
			// Prefers the service's now-playing text, skipping empty text and the no_track string,
			// followed by the current item's URL. Without a track in the service the local current
			// item is described; if both give nothing the app name is shared. For example, text
			// "Song" and URL u give listening_to("Song") then a space and u.
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String audioStatus = audioService.getNowPlayingText();
				if ((audioStatus != null) && (audioStatus.length() > 0) &&
						!audioStatus.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, audioStatus);
				}

				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasUrl()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current = playlist.getCurrentItem();
				listeningTo = describeTrack(current);
			}
			String shareString;
			if (listeningTo.length() == 0) {
				shareString = AppStrings.getAppName(this, themeId);
				shareString = getString(R.string.listening_to, shareString);
			} else {
				shareString = listeningTo;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(shareIntent);
		} else {
			processed = false;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				processed = true;
			}
		}
		return processed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Fills only while showingTrackInfo is set. Each optional section (artist, album,
				// year, station, description) shows its heading, divider line and text together,
				// or hides all three when its value is null or empty.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String text;
						// A missing title falls back to track_has_no_title instead of hiding the
						// row.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							text = trackInfoTitle;
						} else {
							text = getString(R.string.track_has_no_title);
						}
						tv.setText(text);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) &&
							(trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the text has
								// a height to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GET_INFO: {
				// Works from a snapshot of pendingTrack. Live streams query station info by an
				// HTML fetch unless the URL equals lastHtml; files are read by an asset or local
				// tag reader.
				final AudioItem pendingItem = pendingTrack;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (hasNewHtml(pendingItem.uri)) {
							pendingTrack = pendingItem;
							HtmlFetchTask.ItemCallback listener = new Audio457217ItemCallback(this, pendingItem);
							HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
							infoTask = fetchTask;
							fetchTask.execute(pendingItem.uri);
						} else {
							// The last lookup for this URL failed; show the track without station info.
							showTrackInfo(pendingItem, TrackMetadata.empty());
						}
					} else {
						pendingTrack = pendingItem;
						TrackInfoListener listener = new Audio457217TrackInfoListener(this, pendingItem);
						// Asset tracks are opened from the app's assets, prefixed by the playlist
						// folder when it is non-empty; for example folder "f" and uri "a.mp3" open
						// "f/a.mp3". If opening fails, the request is cleared and the dialog still
						// shows the item alone via a posted runnable.
						if (pendingItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String trackFilename = pendingItem.uri;
								String prefix = playlist != null ? playlist.folder : null;
								if ((prefix != null) && (!"".equals(prefix))) {
									trackFilename = prefix + "/" + trackFilename;
								}
								AssetFileDescriptor fd =
										getAssets().openFd(trackFilename);
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Audio457217ShowTrackInfoRunnable(this, pendingItem));
								}
							}
						} else {
							// Any other track passes its URI to a background tag reader.
							LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
							infoTask = task;
							task.execute(pendingItem.uri);
						}
					}
				} else {
					// With no pending item an error runnable is posted instead of starting a
					// lookup.
					if (handler != null) {
						handler.post(new Audio457217TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sm = menu.findItem(R.id.shuffle_mode);
		if (sm != null) {
			SubMenu subMenu = sm.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem rm = menu.findItem(R.id.repeat_mode);
		if (rm != null) {
			SubMenu subMenu = rm.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

				}
				MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions,
			int[] grantResults) {
		// Answer to the storage permission request, whose request code is the pending sound
		// action. On a grant the pending track is set as that sound type; the pending pair is
		// cleared whatever the outcome.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION_REQUEST:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_REQUEST:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public final void onTrackClicked(int referenceId) {
		// Negative positions are ignored.
		if (referenceId >= 0) {
			playTrack(referenceId);
			String eventName = getEventName();
			String eventCategory = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Only valid positions get entries. Each entry uses the row position as item id so
		// onContextItemSelected can find the track; the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True from a retained configuration change until the next onPause.
	 */
	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The scroll offset is read from the live dialog only while it is showing; when it is not
		// written, restoring falls back to 0.
		super.onSaveInstanceState(state);
		if (pendingTrack != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		}
		state.putString(LAST_BAD7_HTML, lastHtml);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			// Bind a connection to the service
			serviceStarting = true;
			Intent intent = new Intent("com.vellelor.westlifefullalbum.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final IntentFilter interestingEvents =
					new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
			interestingEvents.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, interestingEvents);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter interestingEvents =
					new IntentFilter(ACTION_RINGTONE_SET);
			interestingEvents.addAction("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR");
			interestingEvents.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, interestingEvents);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter interestingEvents =
					new IntentFilter("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			interestingEvents.addAction("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.ERROR");
			interestingEvents.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, interestingEvents);
			}
		}
		// Runs even before the binding completes; with no service yet the bar shows its idle
		// state.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio457217_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			// We no longer need to be bound to the service.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Private preferences file holding the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs =
				getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity",
						Context.MODE_PRIVATE);
		return prefs;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates are ignored unless the service is playing the same playlist, so another
		 * playlist's playback does not change this bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore updates from other playlists
				return;
			}

			if ("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.STATE");
				intent.getIntExtra("com.vellelor.westlifefullalbum.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for null or
				// an unknown name.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateString);
				// Preparing and Playing show the pause button and stop blinking. Stopped and
				// Paused show play, and Paused starts blinking. Preparing and Stopped reset
				// progress to 0:00, and Stopped blanks the title unless it already reads no_track.
				switch (playbackState) {
					case Preparing:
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
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// The list redraws after every state change so the row icons follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.vellelor.westlifefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.vellelor.westlifefullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.vellelor.westlifefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and the title shows
				// something other than no_track, the incoming text is replaced by an empty title.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.vellelor.westlifefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.vellelor.westlifefullalbum.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the playlist manager's answers to this screen's list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is computed before the field is replaced: it is true when the service
				// has no playlist or holds the same one as the old field. The manager's list then
				// takes the stored modes, is synced into the service, shown and saved back.
				boolean playing = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist temp = Audio457217_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving, since the expand request already asks the
				// manager to save; the spinner is hidden either way.
				boolean playing = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist temp = Audio457217_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expanding error hides the spinner; saving and loading errors change
				// nothing here.
				String statusString = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
					switch (errorStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if ("com.vellelor.westlifefullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean bChanged = false;
			if ((playlist != null) && (cacheService != null)) {
				boolean bCreateFiles = CacheSettings.isSaveEnabled();
				boolean bDownloadInOrder = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem;
					if (playing) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = playlist.size();
					for (int i = 0; !isCancelled() && i < count; i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.hasItem(url)) {
								boolean bCompleted = false;
								CacheItem cacheItem = cacheService.getItem(url);
								// A saved item counts only if saving is enabled and its file name
								// is non-empty and exists under the cache path; otherwise its
								// saved flag is cleared.
								if (cacheItem.saved) {
									bCompleted = (bCreateFiles && (cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(cacheService.getItemPath(cacheItem.fileName)).exists()));
									if (!bCompleted) {
										cacheService.setItemSaved(url, false);
										bChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									bCompleted = (bCreateFiles && (cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(cacheService.getItemPath(cacheItem.fileName)).exists()));
									if (bCompleted) {
										cacheService.setItemSaved(url, true);
									} else {
										cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									bChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With in-order auto download, queued items are passed to
								// downloadItem again.
								if (bDownloadInOrder && (state == CacheItem.CacheState.QUEUED)) {
									// Re-queue the item so the download order is kept.
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.downloadItem(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									if (!playing || !isCurrent) {
										cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										bChanged = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// record as it is.
							if (playing && isCurrent) {
								// Check to see whether audio service is playing
								// this item
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										// Set cache state to STREAMING
										cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										// Set cache state to PLAYING
										cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									bChanged = true;
								} else if (audioService.isPaused()) {
									// Set cache state to PAUSED
									cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									bChanged = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; continue skips the
					// change flag for items whose record needs no update.
					int count = playlist.size();
					for (int i = 0; !isCancelled() && i < count; i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.hasItem(url)) {
								boolean bCompleted = false;
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.saved) {
									bCompleted = (bCreateFiles && (cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(cacheService.getItemPath(cacheItem.fileName)).exists()));
									if (!bCompleted) {
										cacheService.setItemSaved(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									bCompleted = (bCreateFiles && (cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(cacheService.getItemPath(cacheItem.fileName)).exists()));
									if (bCompleted) {
										cacheService.setItemSaved(url, true);
									} else {
										cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								bChanged = true;
							}
						}
					}
				}
			}
			// Boxed as Boolean because the raw AsyncTask passes results as Object.
			return new Boolean(bChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean booleanObject = (Boolean) result;
			// A cancelled task or an unchanged result does not redraw.
			if (!isCancelled() && (booleanObject.booleanValue() == true)) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Formats "title (artist, album, year)" with absent parts dropped, then a space and the URL if
	 * the item has one; with no title only the URI is used. For example title "T" and album "A"
	 * with no artist or year give "T (A)". The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		StringBuilder sb = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					sb.append(title);
					sb.append(" (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (haveYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (haveAlbum) {
						sb.append(album);
						if (haveYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else {
						if (haveYear) {
							sb.append(year);
						}
					}
					sb.append(")");
				} else {
					sb.append(title);
				}
				if (item.hasUrl()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.uri);
				}
			} else {
				String link = item.uri;
				if ((link != null) && (link.length() > 0)) {
					sb.append(item.uri);
				}
			}
		}
		return getString(R.string.listening_to, sb.toString());
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while carrying over what is playing. If the
		// service's list differs from the field and is not the same playlist as the new one, the
		// service keeps its own list. The new list also takes the service's playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.logState();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// Recovers the current index: the service list's index if it still points at
					// the playing item, else the playing item's position in the new list, by item
					// and then by URI. For example, index 3 that no longer matches gives the
					// item's new position or -1, and an invalid index leaves the new list's own.
					if ((currentIndex == -1) ||
							!AudioItem.areEqual(
									currentPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex =
										newPlaylist.indexOf(currentItem.uri);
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
			// Give the new playlist to the service
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void expandPlaylist() {
		// Gives the manager a list built without tracks that carries this screen's folder, modes
		// and class name, then asks it to expand the four resource arrays and save the result to
		// the JSON file. The spinner runs until the EXPANDED or expanding-error broadcast.
		Intent intent = new Intent(
				"com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio457217_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_ROOT_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio457217_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio457217_track_files);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio457217_track_titles);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio457217_track_descriptions);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio457217_track_types);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME",
				"Audio457217_playlist.json");
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.action.SAVE",
				null,
				this,
				Audio457217_PlaylistManager.class
		);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME",
				"Audio457217_playlist.json");
		// The list is placed in the manager's static slot before the SAVE intent, so the manager
		// saves this instance.
		Audio457217_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls to the stored first
	 * visible row.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457217);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A launch track or a pending refresh starts playback only when the service is
			// stopped, or paused on another playlist, so active playback is not interrupted; both
			// flags are cleared after.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !sameAsServicePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (refreshPending) {
					// Play new list from start
					boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !sameAsServicePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				refreshPending = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while playing and the service holds
		// this playlist.
		boolean playingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int colorResId;
			// SEQUENTIAL and unknown modes reset the drawable and use activeColor; SHUFFLE keeps
			// the current drawable and uses normalColor.
			switch (mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorResId = activeColor;
					view.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					colorResId = normalColor;
					view.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int colorResId;
			// OFF and unknown modes use the plain repeat icon with activeColor, ONE_TRACK the
			// repeat-one icon with normalColor, ALL_TRACKS the plain icon with normalColor.
			switch (mode) {
				default:
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorResId = activeColor;
					view.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorResId = normalColor;
					view.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorResId = normalColor;
					view.setColorFilter(colorResId, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Applies the mode to both playlists and stores it under PLAYLIST_MODE. When the service
		// holds the same instance as the field, the list is shuffled once, not twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (((playlist == null) || servicePlaylist.isSameInstance(playlist) == false)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes to disk before returning, so the next getShuffleMode reads the new
				// value.
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// With a preferences object the stored name, default OFF, is parsed, so the playlist and
		// service fallbacks apply only when no preferences object is returned. A stored name that
		// is not a RepeatMode constant makes valueOf throw.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same rule as the repeat mode, under PLAYLIST_MODE with SEQUENTIAL as default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Sets the service through its setter and the local playlist field directly, then stores
		// the mode under REPEAT_MODE.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void saveListPosition() {
		// Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
		// playlist's state name and current index; refreshList reads listIndex back.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPlayingThisPlaylist() {
		// Compares by isSamePlaylist rather than by instance, so a reloaded copy of the same list
		// still counts.
		boolean result =
				(audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	private void stopBlinking() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		boolean result;
		// From API 23 (M) changing system settings needs a special grant made in system settings,
		// read with Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			// Writing settings is granted automatically below API 23
			result = true;
		}
		return result;
	}

	private void refreshPlaybackUi() {
		// Looks the seek bar up on every call, since onStop drops it. With the service on this
		// playlist and a track loaded, the maximum is the duration and the progress the position
		// (-1 shown as 0:00); the updater restarts while playing. The title is overwritten only
		// when unset or no_track; otherwise the controls go to the idle state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime = "0:00";
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
													   @Override
													   public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
														   // A drag by the user seeks the service only for this
														   // playlist; the time text follows the thumb either
														   // way.
														   if (fromUser && (audioService != null)) {
															   if (isPlayingThisPlaylist()) {
																   audioService.seekTo(position);
															   }
															   setCurrentTimeText(
																	   TimeFormatter.format(
																			   position
																	   )
															   );
														   }
													   }

													   @Override
													   public void onStartTrackingTouch(SeekBar seekBar) {

													   }

													   @Override
													   public void onStopTrackingTouch(SeekBar seekBar) {

													   }
												   }
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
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
			}
		}
	}

	private void setCurrentTimeText(String s) {
		// The view is looked up lazily and kept; calls before the layout exists do nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void loadPlaylistFile(long maxAgeMillisecs) {
		// Asks the manager to load the JSON file no older than maxAgeMillisecs; the answer arrives
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to an expand.
		String filename = "Audio457217_playlist.json";
		Intent intent = new Intent(
				"com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.action.LOAD",
				null,
				this,
				Audio457217_PlaylistManager.class
		);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so saved state keeps the
		// latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void playTrack(int index) {
		// Moves the local cursor, then needs both an adapter item at the index and a service. The
		// playlist goes to the service and a play intent for the index is started; trackTitleView
		// is cleared so the next title update looks it up again. When not bound, the same intent
		// is used to bind.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			// Give playlist to service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.vellelor.westlifefullalbum.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent,
						playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setSoundWithPermission(int requestCode, int itemIndex) {
		// Second gate after write settings: storage permission. When granted, the sound action
		// runs now and the pending pair is cleared. Otherwise it is requested, after a rationale
		// dialog when the platform asks for one, using the pending code as request code so
		// onRequestPermissionsResult can route the answer.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		boolean hasPermission = (ContextCompat.
										 checkSelfPermission(Audio457217.this,
												 android.Manifest.permission.WRITE_EXTERNAL_STORAGE
										 ) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio457217.this,
												new String[]{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode
										);
										break;

									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio457217.this, new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode
				);
			}
		} else {
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void setAsSound(int index, int soundType) {
		// Requires mounted external storage, a playlist, a valid index and a non-live item;
		// ringtones also need a phone radio. The item, playlist folder and sound type go to
		// SetRingtoneService, and each failed check shows its own toast.
		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_ITEM",
									item
							);
							intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder
							);
							intent.putExtra("com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_TYPE",
									soundType
							);
							startService(intent);
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)
								),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)
					),
					Toast.LENGTH_LONG).show();
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// OK opens the system write-settings screen for this package with RINGTONE_REQUEST_CODE,
		// and onActivityResult picks up from there; cancel or dismiss clears the pending pair.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.
										                                   ACTION_MANAGE_WRITE_SETTINGS
								);
								intent.setData(Uri.
										                       parse("package:com.vellelor.westlifefullalbum"));
								startActivityForResult(intent, RINGTONE_REQUEST_CODE);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	private boolean hasPhoneService() {
		// True unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony manager
		// counts as having a phone.
		boolean result = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() ==
					TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private void showRefreshAction() {
		// progressWhenReady ends true only when the expansion has to wait for the menu.
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu item is not there yet; start once the menu is created.
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void hideRefreshAction() {
		// Collapses the refresh progress if the item exists and drops any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void applyThemeColors(int statusBarColor) {
		// With -1, the contrast colour of the toolbar theme's primary colour becomes normalColor;
		// if the theme attribute is missing, normalColor keeps its earlier value. activeColor is a
		// muted mix of primary and normal when the theme resolves, else equals normal. The buttons
		// and texts then take normal, and shuffle and repeat take active.
		if (statusBarColor == -1) {
			int textColor = 0;
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				int primaryColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
				textColor = ThemeUtils.getContrastColor(primaryColor);
				statusBarColor = textColor;
				normalColor = statusBarColor;
			}
		} else {
			normalColor = statusBarColor;
		}
		activeColor = normalColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int primaryColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
			activeColor = ThemeUtils.getMutedColor(primaryColor, normalColor);
		}
		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
	}

	private boolean hasNewHtml(String url) {
		// True for a non-null URL that differs from lastHtml; for example lastHtml null and any
		// URL give true.
		boolean result = (url != null) &&
				(!url.equals(lastHtml));
		return result;
	}

	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button id it receives.
		android.support.v7.app.AlertDialog alertDialog =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create();
		alertDialog.show();
	}

	/** The request has finished: its markers are cleared so the loading dialog is not restored. */
	static void clearTrackInfoRequest(Audio457217 owner) {
		owner.infoTask = null;
		owner.pendingTrack = null;
	}

	/** The new text is shown from its top. */
	static void resetTrackInfoScroll(Audio457217 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** Scrolls an info view that is already built back to its top. */
	static void scrollTrackInfoToTop(Audio457217 owner) {
		if (owner.trackInfoView != null) {
			owner.trackInfoView.scrollTo(0, 0);
		}
	}

	void showTrackInfo(final AudioItem item,
							   final TrackMetadata metadata) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							Audio457217.this.removeDialog(DIALOG_GET_INFO);
							String line2 = System.getProperty("line.separator");
							String trackTitle;
							String stationInfo;
							// The empty case is tested by identity against the shared empty
							// instance.
							if ((metadata != null) && (metadata != TrackMetadata.empty())) {
								StringBuilder text = new StringBuilder();
								String messageLine = metadata.getSongTitle();
								if (messageLine.length() > 0) {
									trackTitle = item.title + line2 + line2 + messageLine;
								} else {
									trackTitle = item.title;
								}
								if (metadata.status != 0) {
									messageLine = getString(R.string.metadata_status_online);
								} else {
									messageLine = getString(R.string.metadata_status_offline);
								}
								text.append(messageLine).append(line2);
								messageLine = getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners);
								text.append(messageLine).append(line2);
								messageLine = getString(R.string.metadata_peak_listeners,
										metadata.peakListeners);
								text.append(messageLine).append(line2);
								messageLine = getString(R.string.metadata_max_listeners,
										metadata.maxListeners);
								text.append(messageLine).append(line2);
								messageLine = getString(R.string.metadata_bitrate,
										metadata.bitrate);
								text.append(messageLine);
								stationInfo = text.toString();
							} else {
								trackTitle = item.title;
								stationInfo = "";
							}
							trackInfoTitle = trackTitle;
							// Artist, album and year are blanked so onPrepareDialog hides those
							// rows.
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoShoutcast = stationInfo;
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							Audio457217.this.showDialog(DIALOG_TRACK_INFO);
							hasNewHtml(item.uri);
						}
					}
			);
		}
	}

	private void showToast(final String message) {
		// Empty or null messages are ignored; otherwise the single toast gets the new text and is
		// shown again.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types have names; any other value throws.
		String result = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}

	private static String getEventName() {
		// Yields "audio_event".
		String result = "Audio".toLowerCase() + "_event";
		return result;
	}

	// The request code must be 0 or greater.
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int RINGTONE_REQUEST_CODE = 50;

	/**
	 * Storage-permission request codes that also identify the pending sound action; they must stay
	 * distinct.
	 */
	private final static int RINGTONE_PERMISSION_REQUEST = 1;
	private final static int NOTIFICATION_PERMISSION_REQUEST = 2;
	private final static int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Keys for the saved instance state; save and restore must use the same ones.
	 */
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String LAST_BAD7_HTML = "LastBad7Html";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final static String STATUS_TEXT = "StatusText";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Asset folder of the track files, used as the path of every playlist built here.
	 */
	private static final String PLAYLIST_ROOT_FOLDER = "Audio457217/playlist_884254_495624_457217";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String ACTION_RINGTONE_SET =
			"com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET";
}
