/*
 * Runs playlist work on the IntentService worker thread, where onHandleIntent handles each LOAD,
 * EXPAND or SAVE intent in turn. Each state change is recorded through setStatus into shared
 * preferences, and each outcome is announced with a local broadcast. A load reads a file through a
 * PlaylistLoader and keeps the result only if the file is no older than the requested age. An
 * expand builds a new playlist from the current one plus string-array resources and can go on to a
 * save. The static currentPlaylist links the steps: load and expand set it, and expand and save
 * read it, while a CANCEL intent is caught in onStartCommand on the main thread and flags the
 * volatile fields that the worker checks.
 */
package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass that loads, expands and saves playlists on a
 * background worker thread. The outcome of each operation is stored in shared
 * preferences and reported through local broadcasts.
 */
public class Audio457218_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process; set after a successful load or expand or through
	 * setCurrentPlaylist, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader or
	 * expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so later load and expand intents
	 * handled by the same instance finish as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio457218_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the file is fresh enough; otherwise returns null, with the reason left in status (STALE,
	 * NOT_FOUND, ERROR_LOADING), or with status unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileTimeMillis = loader.timestamp;
					final long age = currentTimeMillis - fileTimeMillis;
					// A non-positive max age turns the check off, and a file stamped in the future
					// (negative age) counts as stale. Example: with a max age of 86400000 and a
					// file two days old, age is 172800000, so the status becomes STALE and null is
					// returned.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status written by setStatus, so other components can query it without binding
	 * to the service; gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFS_FILENAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio457218_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Creates an IntentService. Invoked by the Android system when it needs to
	 * start the service.
	 */
	public Audio457218_PlaylistManager() {
		super("Audio457218_PlaylistManager");
	}

	/**
	 * In-memory copy of the last status, read by broadcastError and by the not-loaded broadcast to
	 * report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING. On success the method
	 * broadcasts PLAYLIST_SAVED and returns early, so the error path below runs only on rejection
	 * or IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then writes the name synchronously with commit, so getStatus in
	 * another component sees the new status as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				PREFS_FILENAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast carries the current status name; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading and as saving in the two checks below, since an expand may
     * end with a save.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once here, so every broadcast sent from the worker thread goes through the same
		// instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running, so a save is not cut short when
		// the service stops; an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS; createLoadIntent always
				// sends 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A CANCEL flag set during the load overrides any result. Otherwise a
					// cancelled loader or expander is reported as CANCELLED_LOADING before the
					// playlist is looked at.
					if (!cancelled) {
						if (loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Null here means stale, not found or failed; the status that
							// loadPlaylist set tells receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The source is whatever a load or an earlier expand left in currentPlaylist;
				// without one, the expand fails at once.
				final Playlist fromPlaylist = currentPlaylist;
				if (fromPlaylist != null) {
					final String fromId = fromPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					} else {
						if (fromPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the source's id, title, description,
								// info, author and image, and takes its tracks from the four
								// string arrays.
								expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] types = resources.getStringArray(typesResId);
									expander.description = fromPlaylist.description;
									expander.info = fromPlaylist.info;
									expander.author = fromPlaylist.author;
									expander.image = fromPlaylist.image;
									playlist = expander.addTracks(files, titles, descriptions, types)
                                            .build();
								}
							}
						}
					}
					// Checked after building, because a CANCEL on the main thread can cancel the
					// expander while addTracks is running.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The playback service is passed the source playlist, not the expanded
						// one; currentPlaylist is replaced just after this.
						AudioService.onPlaylistExpanded(fromPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save reports its own outcome, so the final status becomes SAVED or
						// ERROR_SAVING instead of EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fromId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else {
				boolean cancelAction = ACTION_CANCEL.equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// Every intent, CANCEL included, is still handed to IntentService for queuing.
		return super.onStartCommand(intent, flags, startId);
	}

	static final String ACTION_LOAD = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String BROADCAST_PLAYLIST_LOADED = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Key in the PREFS_FILENAME_PLAYLIST_MANAGER preferences that holds a PlaylistStatus name.
	 */
	static final String STATUS_KEY = "STATUS";
	static final String ACTION_EXPAND = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_SAVE = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.action.SAVE";
	static final String PREFS_FILENAME_PLAYLIST_MANAGER = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager";
	static final String EXTRA_STATUS = "com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS";
	static final String BROADCAST_ERROR = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.broadcast.ERROR";
	static final String ACTION_CANCEL = "com.vellelor.westlifefullalbum.Audio457218.PlaylistManager.action.CANCEL";
	static final String EXTRA_PLAYLIST_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

}
