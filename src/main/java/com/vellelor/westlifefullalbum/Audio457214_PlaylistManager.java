/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step as a status name in private shared preferences and reports results through local
 * broadcasts. LOAD reads a file through a PlaylistLoader, may reject it as stale by age, and
 * publishes it as the static current playlist. EXPAND builds a full playlist from the current one
 * plus four string-array resources and can then save it, while SAVE writes the current playlist to
 * a file. CANCEL is handled in onStartCommand on the main thread, which flags the service and
 * cancels the loader and expander fields it shares with the worker, so a LOAD (or
 * setCurrentPlaylist) must come before EXPAND or SAVE can succeed.
 */
package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457214_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each short-lived service instance; it is replaced only
	 * after a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist			currentPlaylist	= null;
	/**
	 * In-memory copy of the last status passed to saveStatus; the static query methods read the
	 * persisted copy instead, since they have no service instance.
	 */
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;

	// working fields
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread; savePlaylist also stores its saver here.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handling to
	 * report a cancellation instead of a result.
	 */
	private volatile boolean		cancelled;

	public Audio457214_PlaylistManager() {
		super("Audio457214_PlaylistManager");
	}

	/**
	 * Builds the LOAD intent for startService; an intent that lacks the max-age extra gets the
	 * one-day default in onHandleIntent instead of 0.
	 */
	static Intent createLoadIntent(Context context, final String aFilename) {
		Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.action.LOAD", null, context,
				Audio457214_PlaylistManager.class);
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", aFilename);

		// A max age of 0 disables the freshness check when loading.
		intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Sends the ERROR broadcast with the current status name, so every caller saves the specific
	 * error status first and the receiver can tell failures apart.
	 */
	private void broadcastError(final String aFilename, final String aPlaylistId) {

		Intent broadcastProgressIntent = new Intent();
		broadcastProgressIntent.setAction("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.broadcast.ERROR");
		broadcastProgressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastProgressIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", status.name());

		if (aFilename != null) {
			broadcastProgressIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", aFilename);
		}

		if (aPlaylistId != null) {
			broadcastProgressIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		}

		broadcaster.sendBroadcast(broadcastProgressIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too; like the other checks it reads the persisted status, which
	 * keeps its last value after the service stops.
	 */
	static boolean isLoading(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when loading neither failed nor was cancelled and the file is
	 * fresh enough. Example: max age 86400000 and a timestamp two days old give a difference of
	 * 172800000, which is over the limit, so STALE is saved and null returned; a timestamp in the
	 * future (negative difference) is also stale. A cancelled, non-failed load saves nothing and
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long aMaxAgeMillisecs) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Captured before load, so the time the load takes does not count toward the
				// file's age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long lastModifiedMillisecs = loader.timestamp;
					final long lastModifyDiffMillisecs = currentTimeMilliSecs - lastModifiedMillisecs;
					if (aMaxAgeMillisecs > 0
							&& (lastModifyDiffMillisecs < 0 || lastModifyDiffMillisecs > aMaxAgeMillisecs)) {
						saveStatus(PlaylistStatus.STALE);

					} else {
						// Only on this path is AudioService told about the new playlist and FRESH
						// saved.
						result = loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);

					}
				} else if (loader.isFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing was saved yet; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = aContextWrapper.getSharedPreferences(
				"com.vellelor.westlifefullalbum.Audio457214.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Shared start of the action and broadcast names; the extra keys use a different prefix
	 * without Audio457214.
	 */
	public static String getActionPrefix() {
		return "com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename) {

		boolean ok = aPlaylist != null && filename != null && !"".equals(filename) ? true : false;
		if (ok) {
			saveStatus(PlaylistStatus.SAVING);
			// Also stored in loader so a CANCEL arriving during the write can reach it.
			Playlist.PlaylistLoader tempSaver = loader = new Playlist.PlaylistLoader(aPlaylist);

			if (tempSaver != null) {

				try {
					tempSaver.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);

					Intent broadcastProgressIntent = new Intent();
					broadcastProgressIntent.setAction(
							"com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastProgressIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastProgressIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);

					broadcaster.sendBroadcast(broadcastProgressIntent);

					ok = true;

				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}

		if (!ok) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status as soon
	 * as this returns.
	 */
	private void saveStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader field holds the saver and is left alone; otherwise a
		// running or pending loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {

		if (aIntent != null) {
			final String action = aIntent.getAction();

			if ("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.action.LOAD".equals(action)) {
				// Saved first so isLoading reports true for the whole load.
				saveStatus(PlaylistStatus.LOADING);

				final String filename = aIntent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
				// One day in milliseconds when the extra is absent; createLoadIntent always sends
				// 0, which turns the age check off.
				final long maxAgeMilliSecs = aIntent.getLongExtra(
						"com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty filename never reaches loadPlaylist and ends as ERROR_LOADING.
				boolean success = filename != null && !"".equals(filename) ? true : false;
				if (success) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					success = loadedPlaylist != null;

					// Checked after the load finishes, so a cancellation overrides whatever status
					// loadPlaylist saved with CANCELLED_LOADING.
					if (cancelled == false
							&& (loader == null || loader.isCancelled() == false)
							&& (expander == null || expander.isCancelled() == false)) {

						if (success) {
							// Load completion notification

							Intent broadcastProgressIntent = new Intent();
							broadcastProgressIntent.setAction(
									"com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastProgressIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the loaded playlist as the current playlist.
							setCurrentPlaylist(loadedPlaylist);
							if (loadedPlaylist != null) {
								broadcastProgressIntent.putExtra(
										"com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
								broadcastProgressIntent.putExtra(
										"com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

								broadcaster.sendBroadcast(broadcastProgressIntent);
							}

						} else {
							// Report the error
							//
							Intent broadcastProgressIntent = new Intent();
							// The status sent here is the one loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastProgressIntent.setAction(
									"com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastProgressIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastProgressIntent.putExtra(
									"com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", status.name());
							broadcastProgressIntent.putExtra(
									"com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);

							broadcaster.sendBroadcast(broadcastProgressIntent);
						}
					} else {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.action.EXPAND".equals(action)) {
				// ///////////////////////////////////////////////////////////////////////////////
				// PLAYLIST EXPANDING
				// ///////////////////////////////////////////////////////////////////////////////
				saveStatus(PlaylistStatus.EXPANDING);

				// Without a current playlist, expanding ends as ERROR_EXPANDING with an error
				// broadcast that carries neither filename nor id.
				final Playlist compactPlaylist = getCurrentPlaylist();
				if (compactPlaylist != null) {
					final String compactPlaylistId = compactPlaylist.id;
					// Missing resource extras give id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = aIntent.getIntExtra(
							"com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = aIntent.getIntExtra(
							"com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = aIntent.getIntExtra(
							"com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = aIntent.getIntExtra(
							"com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = aIntent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveToFile = "".equals(filename) ? false
							: aIntent.getBooleanExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before expansion began returns without building
					// anything.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;

					} else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
							if (expander != null) {
								// Each resource id selects one string array, and the four arrays
								// are passed to addTracks in this order.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy additional info
								//
								expander.description = compactPlaylist.description;
								expander.version = compactPlaylist.version;
								expander.category = compactPlaylist.category;
								expander.language = compactPlaylist.language;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, so a cancel during expansion discards the result.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistId);

					} else if (expandedPlaylist != null) {
						saveStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the compact playlist, before the current playlist
						// is replaced by the expanded one.
						AudioService.onPlaylistExpanded(compactPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastProgressIntent = new Intent();
							broadcastProgressIntent.setAction(
									"com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastProgressIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the expanded playlist as the current playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcastProgressIntent.putExtra(
									"com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcaster.sendBroadcast(broadcastProgressIntent);
						}

						// Runs after the PLAYLIST_EXPANDED broadcast, so receivers see that before
						// the PLAYLIST_SAVED or ERROR broadcast.
						if (saveToFile) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, compactPlaylistId);
					}

				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist saves SAVING again when its arguments are valid, then SAVED or
				// ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = aIntent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
	 * still busy; the intent is still passed to super and later reaches onHandleIntent, which
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if ("com.vellelor.westlifefullalbum.Audio457214.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which repeats the cancellation of a
				// running loader or expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
