/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to
 * SharedPreferences, so other components can poll progress through the static getStatus and is*
 * helpers. The latest playlist is kept in a static field: LOAD sets it, EXPAND rebuilds it from
 * string-array resources, and SAVE writes it to a file. EXPAND and SAVE therefore depend on an
 * earlier LOAD or setCurrentPlaylist. CANCEL is caught on the main thread in onStartCommand, which
 * flags the worker and cancels any active loader or expander.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio457226_PlaylistManager extends IntentService {
	/**
	 * Holds the same value that setStatus persists; volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand and never cleared, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, so the main thread (CANCEL or onDestroy) can mark an
	 * in-progress load as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Holds the most recent expander, so CANCEL and onDestroy can cancel a running expansion from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and successful
	 * LOAD and EXPAND requests replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Also used as the SharedPreferences file name where the status is stored.
	 */
	private static final String SERVICE_NAME = "com.vellelor.westlifefullalbum.Audio457226.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.vellelor.westlifefullalbum.PlaylistManager.extra.";
	/**
	 * Actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL, for example SERVICE_NAME +
	 * ".action.LOAD".
	 */
	private static final String ACTION_PREFIX = SERVICE_NAME + ".action.";
	private static final String BROADCAST_PREFIX = SERVICE_NAME + ".broadcast.";

	public Audio457226_PlaylistManager() {
		super("Audio457226_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, whatever its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent start this service; a max age of 0 turns off the
		// staleness check in loadPlaylist, which only runs when maxAge > 0.
		final Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audio457226_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist or null and records why in the status; a cancelled load returns
	 * null without changing the status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load() runs, so the age is measured from when the request started,
				// not from when reading finished.
				final long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Stop if loading was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Check the max age of the playlist
				long age = start - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// Let the audio service know about these newly
				// loaded files.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted status, so any component with a ContextWrapper can check it; returns
	 * UNKNOWN until a status has been written. valueOf throws if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Default to UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(SERVICE_NAME, 0);
		if (settings != null) {
			// Retrieve the status
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * SERVICE_NAME + "." is a prefix of both the action and the broadcast names, so callers can
	 * match either.
	 */
	public static String getActionPrefix() {
		return SERVICE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast;
	 * otherwise the status goes SAVING, then SAVED, and PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			localBroadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();

			// Send error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SERVICE_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so setStatus must be called first, or
	 * receivers get the previous state.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send error
		final Intent errorOccurredIntent = new Intent();
		errorOccurredIntent.setAction(BROADCAST_PREFIX + "ERROR");
		errorOccurredIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorOccurredIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			errorOccurredIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			errorOccurredIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(errorOccurredIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.EXPANDING == status;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, before any onHandleIntent call, because every broadcast goes through
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone, so an in-progress write is not marked
		// cancelled; an active expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The default is 24 hours (86,400,000 ms) when the extra is missing;
				// createLoadIntent passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading. Cancellation by the flag, the loader or the expander
					// replaces whatever status loadPlaylist set with CANCELLED_LOADING.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						//
						// Send broadcast
						//
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							playlistLoadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						//
						// Send error
						//
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A snapshot of the shared static field, so a setCurrentPlaylist call during
				// expansion does not change which playlist is expanded.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;

					// Each resource id defaults to 0, which is never a valid id, so callers must
					// supply all four arrays or getStringArray throws.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

					// The file to save the playlist to
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this check when the flag is true; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
							false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
						return;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								// Expand the playlist
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.created = playlistToExpand.created;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.modified = playlistToExpand.modified;
								// The new playlist keeps the id, title, description, author and
								// dates of the current one, and takes its tracks from the four
								// parallel arrays.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Playlist expanded
						AudioService.onPlaylistExpanded(playlistToExpand);

						//
						// Send broadcast
						//
						if (playlist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the stored status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Nothing needed
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect while earlier work is still running. The CANCEL intent itself reaches
		// onHandleIntent and does nothing there.
		if (intent != null && (ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
