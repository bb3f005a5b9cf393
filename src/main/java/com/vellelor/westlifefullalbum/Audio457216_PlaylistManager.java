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

public class Audio457216_PlaylistManager extends IntentService {

	/**
	 * Actions defined for this class.
	 */
	protected static final String ACTION_LOAD = 
			"com.vellelor.westlifefullalbum.Audio457216." +
			"PlaylistManager.action.LOAD";
	
	protected static final String ACTION_CANCEL = 
			"com.vellelor.westlifefullalbum.Audio457216." +
			"PlaylistManager.action.CANCEL";

	protected static final String ACTION_EXPAND = 
			"com.vellelor.westlifefullalbum.Audio457216." +
			"PlaylistManager.action.EXPAND";

	protected static final String ACTION_SAVE = 
			"com.vellelor.westlifefullalbum.Audio457216." +
			"PlaylistManager.action.SAVE";

	/**
	 * Name of the SharedPreferences file our status is persisted in, and
	 * the key the status is stored under.
	 */
	private static final String PREFS_NAME = 
			"com.vellelor.westlifefullalbum.Audio457216.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Intent extras used by this class.
	 */
	private static final String EXTRA_FILENAME = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MS = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Helper method responsible for creating an intent for a load playlist action.
	 * The intent sets no maximum age, so a saved playlist of any age is accepted.
	 * @param context A Context instance to be used to create the intent.
	 * @param filename The playlist filename to be used for loading the playlist.
	 * @return The Intent instance that was created.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent retVal = new Intent(ACTION_LOAD,				
							null, 
							context, 
							Audio457216_PlaylistManager.class);
		retVal.putExtra(EXTRA_FILENAME, filename);
		// Zero means "no limit": loadPlaylist only enforces an age when maxAgeMs is above zero, so
		// the one-day default in onHandleIntent never applies to intents built here.
		retVal.putExtra(EXTRA_MAX_AGE_MS, 0L);
		
		return retVal;
	}
	
	/**
	 * Where we hold the current (most recently loaded or expanded) playlist.
	 */
	private static Playlist currentPlaylist;
	
	/*
	 * Return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A reference to a loader object in cases we have one to be 
	 * loading (or saving) a playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * A reference to an expander object in cases we have one to be
	 * expanding a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * If our currently running task (if any) has been cancelled.  Work in
	 * progress may still run to its end, but its result is then not used
	 * to update our currentPlaylist field.
	 */
	private volatile boolean cancelled;

	/**
	 * Status of our playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A handle to our LocalBroadcastManager instance, retrieved in our
	 * onCreate() method and used when broadcasting loading, expansion and
	 * saving results.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Zero-argument constructor.
	 */
	public Audio457216_PlaylistManager() {
		super("Audio457216_PlaylistManager");
	}
	
	/**
	 * Method called to set our current playlist.
	 * 
	 * This method is package-level access only.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Initialize the service and get the broadcast manager used to report
	 * our results.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel any loading or expansion still in progress, then let our
	 * superclass clean up.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading that is going on right now, unless we are saving
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is left to finish, so a save already in progress is not cut
			// short when the service is destroyed.
			if (loader != null && 
					(loader.isPending() || loader.isRunning() )) {
				loader.state = Playlist.PlaylistLoader.
						LoaderState.CANCELLED;
			}
		}
		
		// Cancel any playlist expansion that might be going on right now
		if (expander != null) {
			if (expander.isPending() ||
				expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Load the playlist whose filename is specified.  A maximum age can be
	 * specified to limit how "stale" a saved playlist can be to be accepted.
	 * @param filename The playlist filename to be loaded.
	 * @param maxAgeMs The maximum age of the saved playlist, in milliseconds;
	 * zero or less means no limit.
	 * @return The playlist represented by filename, or null if anything went wrong.
	 */
	private Playlist loadPlaylist(String filename, 
								long maxAgeMs) {
		Playlist retVal = null;

		// Create a Playlist loader to do the work of trying to load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return retVal;
		
		try {
			long cTime = System.currentTimeMillis();
			
			// Try to load the playlist
			loader.load(this, filename);
			
			// If loading was cancelled or failed, leave now
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return retVal;
			
			long extractionTime = loader.timestamp;
			// Age is measured from the time taken before loading started, so a slow load does not
			// count against the saved copy.
			long age = cTime - extractionTime;
			// A negative age means the saved timestamp lies in the future; it is treated as stale
			// rather than trusted.
			if (maxAgeMs > 0 && 
				(age < 0 || age > maxAgeMs)) {
				// Our saved copy was too old to be considered valid
				// Leave now with a null return value
				setStatus(PlaylistStatus.STALE);
				return retVal;
			}
			
			retVal = loader.getPlaylist(this);
			
			// Update our status and hand the playlist to the AudioService
			setStatus(PlaylistStatus.FRESH);
			// The AudioService is told before onHandleIntent checks for cancellation, so it can
			// receive a playlist whose result is then reported as cancelled.
			AudioService.onPlaylistLoaded(retVal);
		} catch (FileNotFoundException e) {
			// Playlist doesn't exist (yet)
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		// Catch I/O problems
		catch (IOException e) {
			e.printStackTrace();
			// Failed trying to load the existing playlist
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return retVal;
	}
	
	/**
	 * Helper method responsible for saving the playlist passed in.
	 * @param playlist The playlist instance to be saved.
	 * @param filename The playlist filename to be used for saving the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename fails immediately with ERROR_SAVING, before any loader is
		// created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast that saving the playlist failed
			broadcastError(filename, null);
			return;
		}
		
		// Update our status
		setStatus(PlaylistStatus.SAVING);
		
		/*
		 * Create a loader for the playlist, used to save it
		 */
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;

		Exception e = null;
		try {
			// Save the playlist
			loader.save(this, filename);
			
			// Update our status and broadcast that the playlist was saved
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(INTENT_ACTION_SAVED_PLAYLIST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			return;
		} catch (IOException ex) {
			e = ex;
			e.printStackTrace();
		}
		
		// Update our status
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast that saving the playlist failed
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change is written to SharedPreferences with commit(), so other components
	 * reading getStatus() see it even while this service is not running.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Update our status...
		status = newStatus;
		
		// ...and persist it so callers can determine the status at any point.
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit(); 
			if (editor != null) {
				editor.putString(PREF_STATUS, 
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Get the prefix of the actions used by this class.
	 * 
	 * @return The action prefix of this class.
	 */
	public static String getActionPrefix() {
		return "com.vellelor.westlifefullalbum.Audio457216.PlaylistManager.";
	}
	
	/**
	 * Helper method used to get the status that has been persisted to this class.
	 * 
	 * @param contextWrapper ContextWrapper (e.g. Activity, IntentService, Application)
	 * which will be used to access the persisted status.
	 * 
	 * @return The persisted status of this class.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// We'll return the status here but if we can't read that for some reason 
		// we'll end up returning UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Load the status from our preferences for this class
		SharedPreferences settings = contextWrapper.
				getSharedPreferences(PREFS_NAME, 0);
		if (settings == null)
			return status;
			
		// Get the status out of our settings and return it.  Note if we
		// don't have the preference we'll return UNKNOWN.
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Broadcast an error carrying our current status.
	 * @param filename Filename associated with the failure (if any).  Can be null
	 * (no filename will be added to the Intent in this case).
	 * @param playlistId ID of the playlist concerned (if any).  Can be null.
	 */
	private void broadcastError(String filename, String playlistId) {
	
			Intent intent = new Intent();
			intent.setAction(INTENT_ACTION_PLAYLIST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			/*
			 * Add the status to the Intent.
			 */
			intent.putExtra(EXTRA_STATUS, status.name());

			/*
			 * Add the filename to the Intent, if any.
			 */
			if (filename != null)
				intent.putExtra(EXTRA_FILENAME, filename);

			/*
			 * Add the playlist id to the Intent, if any.
			 */
			if (playlistId != null)
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
			broadcaster.sendBroadcast(intent);
		}
	
	/*
	 * Return iff the playlist manager represented by the passed-in contextWrapper
	 * parameter is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Return iff the playlist manager represented by the passed-in contextWrapper
	 * parameter is currently loading a playlist or expanding one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Return iff the playlist manager represented by the passed-in contextWrapper
	 * parameter is currently saving a playlist or expanding one.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Handle the load, expand and save actions on the service's worker
	 * thread and broadcast the results.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Update our status
			setStatus(PlaylistStatus.LOADING);
			
			/*
			 * Get the filename and maximum age (if any) of the playlist to be loaded.
			 */
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when the
			// extra is absent; createLoadIntent always sets it to 0, which disables the age check.
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 
									1000 * 60 * 60 * 24);

			/*
			 * Make sure we were given a filename to use when loading the playlist.
			 */
			if (filename == null || "".equals(filename)) {
				// Update our status
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				// Broadcast that loading the playlist failed
				broadcastError(filename, null);
				return;
			}
			
			// Perform the work; the method catches any exceptions, updates our
			// status if something goes wrong and returns the playlist or null.
			Playlist playlist = loadPlaylist(filename, maxAgeMs);

			// If we got cancelled while loading, leave now
			if (cancelled ||
					(loader != null && loader.isCancelled())) {
				// Update our status
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// Broadcast that loading the playlist failed
				broadcastError(filename, null);
				return;
			}
			else if (null == expander ||
					!expander.isCancelled()) {
				if (playlist != null) {
					// Update our current playlist and broadcast the fact we loaded it to anyone who cares
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(INTENT_ACTION_LOADED_PLAYLIST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					// We failed loading a playlist so broadcast it
					Intent loadFailedIntent = new Intent();
					loadFailedIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Status here is whatever loadPlaylist last set: STALE, NOT_FOUND or
					// ERROR_LOADING.
					loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
					loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(loadFailedIntent);
					return;
				}
			} else {
				// Update our status
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// Broadcast that loading the playlist failed
				broadcastError(filename, null);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Update our status
			setStatus(PlaylistStatus.EXPANDING);
			
			// Make sure we have a playlist to work on before attempting to expand it.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast that expanding the playlist failed
				broadcastError(null, playlistId);
				return;
			} else
				playlistId = playlist.id;
			
			/*
			 * Get the intent items describing the expansion
			 */
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes the empty check, so saving can be requested
			// with a null filename; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
													false);
			
			// The expanded playlist, or null if expanding did not succeed
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Broadcast that expanding the playlist failed
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						/*
						 * Create an expander responsible for creating the expanded 
						 * playlist from the playlist being expanded.
						 */
						expander = 
							new Playlist.PlaylistExpander(playlist.id, 
												playlist.title);
						if (expander != null) {
							// Get the tracks and titles out as individual arrays
							String[] audioItems = res.getStringArray(filesResId);
							String[] audioItemTitles = res.getStringArray(titlesResId);
							String[] audioItemDescriptions = res.getStringArray(descsResId);
							String[] trackerTypes = res.getStringArray(trackTypesResId);
							
							// Set any important settings for the expander we derive
							// from settings "stored" in the playlist being expanded.
							expander.description = 
									playlist.description;
							expander.author = 
									playlist.author;
							expander.image = 
									playlist.image;
							expander.attributes = 
									playlist.attributes;
							
							// Expand the playlist.
							expandedPlaylist = 
								expander.addTracks(audioItems, 
											audioItemTitles, 
											audioItemDescriptions,
											trackerTypes).
												build();
						}
					}
				}
			}
			
			// If we got cancelled while expanding, leave now
			if ((expander != null && expander.isCancelled())) {
				// Update our status
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Broadcast that expanding the playlist failed
				broadcastError(null, playlistId);
				return;
			}				
			
			if (expandedPlaylist != null) { 
				setStatus(PlaylistStatus.EXPANDED);
				
				// Let the AudioService know the playlist was expanded
				AudioService.onPlaylistExpanded(playlist);
				
				// Update our current playlist and broadcast the fact we expanded it to anyone who cares
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(INTENT_ACTION_EXPANDED_PLAYLIST);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The current playlist is replaced before the optional save, so the save
					// writes the expanded playlist.
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
			
				/*
				 * See if we are supposed to save the playlist after we are done expanding it.
				 */
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Update our status
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast that expanding the playlist failed
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Update our status
			setStatus(PlaylistStatus.SAVING);
			
			// Perform the work, method catches any exceptions (updating our
			// status if something bad happens). 
			savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// No need to do anything, cancelling is handled in onStartCommand()
		}
	}

	/*
	 * Checks on the main thread for incoming intents with ACTION_CANCEL:
	 * sets the cancelled flag so results are no longer delivered, cancels
	 * any loader/expander that is running and stops the service.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still being handled on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag so work in progress does not
				// deliver its result.
				cancelled = true;

				// Let the loaders/expanders we have outstanding know they
				// don't have to continue processing.
				if (loader != null)
					loader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Intents still in the queue are dropped when the service stops; the CANCEL intent
				// itself reaches onHandleIntent only if it is still queued.
				stopSelf();
			}
		}
		
		// Calling super keeps IntentService queuing every intent, including CANCEL, which
		// onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Broadcast actions.
	 */
	private static String INTENT_ACTION_SAVED_PLAYLIST = 
			getActionPrefix() +
			"broadcast.PLAYLIST_SAVED";

	private static String INTENT_ACTION_EXPANDED_PLAYLIST = 
			getActionPrefix() +
			"broadcast.PLAYLIST_EXPANDED";

	private static String INTENT_ACTION_PLAYLIST_NOT_LOADED = 
			getActionPrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";

	private static String INTENT_ACTION_LOADED_PLAYLIST = 
			getActionPrefix() +
			"broadcast.PLAYLIST_LOADED";


	private static String INTENT_ACTION_PLAYLIST_ERROR = 
			getActionPrefix() +
			"broadcast.ERROR";
}
