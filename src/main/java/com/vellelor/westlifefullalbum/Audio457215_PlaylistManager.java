/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread and reports each result through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in the volatile status field and in a private SharedPreferences file, which
 * other components can poll through the static readStatus helpers. A successful load sets the
 * static currentPlaylist. Expanding reads that playlist, rebuilds it from four string-array
 * resources and replaces it, and saving writes it to a file. Cancel requests bypass the queue in
 * onStartCommand and flag the running loader or expander.
 */
package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457215_PlaylistManager extends IntentService {

    /**
     * Namespaces actions and broadcasts; with its trailing dot removed it is also the
     * SharedPreferences file name used by setStatus and readStatus.
     */
    private static final String PREFIX = "com.vellelor.westlifefullalbum.Audio457215.PlaylistManager.";
    // extras use a prefix without the Audio457215 part
    private static final String EXTRA_PREFIX = "com.vellelor.westlifefullalbum.PlaylistManager.extra.";
    /**
     * Key inside that preferences file; its value is a PlaylistStatus name.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance and is visible to callers through
     * getCurrentPlaylist; it is replaced just before the loaded or expanded broadcast, so
     * receivers already see the new playlist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * and its helpers run on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set it stays true for the rest of this instance's life; a new service instance starts
     * with false.
     */
    private volatile boolean cancelled;

    public Audio457215_PlaylistManager() {
        super("Audio457215_PlaylistManager");
    }


	// ACTION CONSTANTS:

	static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Filename of the playlist to be loaded or saved
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * ID of the playlist (String)
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Max age (long, millisecs) of loaded playlist. If loaded playlist is older, return null. Set to 0 to ignore.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Loads through a new PlaylistLoader stored in the field so a cancel can reach it. Returns
     * null unless the status ends FRESH. A cancelled loader returns null and leaves the status at
     * LOADING for the caller to resolve. With a positive maxAgeMillisecs of 86,400,000 and a
     * timestamp 90,000,000 ms before now, the age exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the request, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = (now - loader.timestamp);
                    // A negative age means the saved timestamp is later than now; that is also
                    // treated as stale when a limit is set.
                    if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
	                    // AudioService is notified here, before onHandleIntent checks for
	                    // cancellation and before any loaded broadcast.
	                    AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(loader.isFailed()) {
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
     * Returns UNKNOWN when nothing has been stored yet. Because setStatus persists the value, this
     * reports the last status written even after the service has stopped. valueOf throws if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 disables the staleness check; without this extra, onHandleIntent would
     * default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio457215_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcast helpers depend on this; they run only from onHandleIntent, which starts after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio457215_PlaylistManager.currentPlaylist = playlist;
    }

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if(expander != null) {
                    expander.cancel();
                }
				// Stopping leads to onDestroy, which cancels anything still running or pending;
				// the cancel intent is still passed to super below and reaches the empty branch in
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty name gives ERROR_LOADING and an error broadcast without loading
				// anything.
				if(fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checked after loading, so a cancel overrides a playlist that was loaded
					// meanwhile: it is neither broadcast nor made current, though AudioService was
					// already told in loadPlaylist.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(fileName, null);
					} else {
						if (playlist != null) {
	                        sendPlaylistLoaded(playlist, fileName);
						} else {
	                        // Reached with status NOT_FOUND, STALE or ERROR_LOADING from
	                        // loadPlaylist, which the not-loaded broadcast carries.
	                        sendPlaylistNotLoaded(fileName);
	                    }
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the playlist left by an earlier load or expansion; if there
                // is none, the result is ERROR_EXPANDING with no filename or id.
                Playlist p = getCurrentPlaylist();
                String unexpandedPlaylistId = null;
                // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String unexpandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doSave = false;
				if(p != null) {
                    unexpandedPlaylistId = p.id;
					// A null filename passes this check but savePlaylist then rejects it with
					// ERROR_SAVING; an empty one turns saving off.
					if (!"".equals(unexpandedFilename)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if(cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if(res != null) {
                            String[] filesArray, titlesArray, descriptionsArray, tracktypesArray;
                            // The expander takes id and title from the current playlist, the other
                            // fields are copied below, and only the tracks come from the resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if(expander != null) {
                                filesArray = res.getStringArray(filesResourceId);
                                titlesArray = res.getStringArray(titlesResourceId);
                                descriptionsArray = res.getStringArray(descriptionsResourceId);
                                tracktypesArray = res.getStringArray(tracktypesResourceId);
                                expander.description = p.description;
                                expander.image = p.image;
                                expander.author = p.author;
                                expander.website = p.website;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, tracktypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build overrides any result.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the unexpanded playlist, while the broadcast
                            // and currentPlaylist get the expanded one.
                            AudioService.onPlaylistExpanded(p);
                            sendPlaylistExpanded(playlist);
                            if (doSave) {
                                // Saving runs after the expanded broadcast, so the status moves
                                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, unexpandedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if nothing is loaded yet, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if(ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Wraps the playlist in a new PlaylistLoader and replaces the loader field with it, so a later
     * cancel targets this save. onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Rejects a null playlist and a null or empty filename alike with ERROR_SAVING and an
        // error broadcast.
        if(!(playlist == null || fileName == null || "".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
	        if(loader != null) {
		        try {
			        loader.save(this, fileName);
			        setStatus(PlaylistStatus.SAVED);
			        Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, fileName);
			        localBroadcastManager.sendBroadcast(intent);
		        } catch (IOException e) {
			        e.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(fileName, null);
		        }
	        }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /* package */ static final String KEY_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value; the field copy is what the broadcasts report.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, and adds the filename and playlist
     * id only when they are non-null.
     */
    private void broadcastError(String fileName, String unexpandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(unexpandedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the playlist current before broadcasting, so receivers can fetch it with
     * getCurrentPlaylist.
     */
    private void sendPlaylistLoaded(Playlist playlist, String fileName) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The status extra lets receivers tell, for example, NOT_FOUND from STALE.
     */
    private void sendPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like sendPlaylistLoaded, it replaces the current playlist before the broadcast, here with
     * the expanded one.
     */
    private void sendPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
	
    @Override
    public void onDestroy() {
    	if(status != PlaylistStatus.SAVING) {
	    	if(loader != null && (loader.isRunning() || loader.isPending())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }
}
