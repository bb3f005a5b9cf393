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
 * Loads, expands, and saves playlists, in a separate thread.
 */
public class Audio457227_PlaylistManager extends IntentService {
    /** Actions this class can perform */
    private static final String ACTION_PREFIX   = getActionPrefix();
    /**
     * ACTION_PREFIX ends in a dot, so these read like "...PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    /** Custom events that can be broadcasted from this class */
    private static final String BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Names of the custom events' parameters */
    private static final String EXTRA_FILENAME          = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS            = "com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID       = "com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Names of the custom events' parameters used by playlist expander */
    private static final String EXTRA_FILES_RES_ID          = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PREFS_KEY          = "com.vellelor.westlifefullalbum.Audio457227.PlaylistManager"; // Persistent storage for properties
    public static final String STATUS_KEY         = "STATUS";               // Status of the playlist manager
    public static final String DEFAULT_STATUS_KEY = PlaylistStatus.UNKNOWN.name();

    /** The current playlist */
    private static Playlist currentPlaylist;

    /** Loads and saves the playlist file */
    private volatile Playlist.PlaylistLoader  playlistLoader;

    /** To create new tracks for the playlist */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Whether an ongoing operation was cancelled by the user */
    private volatile boolean cancelRequested;

    /** The status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Broadcasts events */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Creates a IntentService instance with the name of the worker thread.
     */
    public Audio457227_PlaylistManager() {
        // The name becomes the worker thread's name. The intents are handled one at a time on that
        // thread.
        super(Audio457227_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an Intent that starts a load of the playlist file 'playlistFile'.
     * The worker thread will broadcast one the following events when finished:
     * - PLAYLIST_LOADED, if the playlist file could be loaded
     * - PLAYLIST_NOT_LOADED, if the playlist file could not be loaded
     * - ERROR, if the file name is empty or loading was cancelled
     *
     * @param  aContext   The context in which the worker thread should be started
     * @param  playlistFile     The file to load
     * @return A ready-to-use Intent instance
     */
    static Intent buildLoadIntent(Context aContext, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, aContext, Audio457227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A loaded playlist is never stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist file 'playlistFile'.
     *
     * @param  playlistFile  The playlist file to load
     * @param  maxAge        Maximum age of a valid playlist.
     *                       Ignored if <= 0.
     *                       If the age is off limits, PlaylistStatus.STALE is broadcasted, and null is returned
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist playlist = null;
        if ((playlistLoader = new Playlist.PlaylistLoader())==null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so a slow load does not add to the playlist's
            // measured age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, playlistFile);
            // A cancelled or failed load returns null with status ERROR_LOADING. A cancel is then
            // reported as CANCELLED_LOADING by onHandleIntent.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Ensures the playlist isn't stale
            long age = now - playlistLoader.timestamp;
            // A timestamp in the future gives a negative age, and that is also treated as stale.
            // For example, with maxAge 86,400,000, an age of 90,000,000 or of -5 returns null with
            // status STALE.
            if (maxAge > 0 &&
                (age < 0 || age > maxAge)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the status.
     *
     * @param  aContext   The context from which to grab the PREFS_KEY shared preferences
     * @return The status, or UNKNOWN if the status cannot be retrieved
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = aContext.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return result;
        }
        // A missing key gives UNKNOWN directly. The default passed to getString applies only if
        // the stored value is null.
        if (!sharedPreferences.contains(STATUS_KEY)) {
            return result;
        }
        String str = sharedPreferences.getString(STATUS_KEY, DEFAULT_STATUS_KEY);
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
        result = PlaylistStatus.valueOf(str);
        return result;
    }

    /** @return The action name prefix, e.g. com.vellelor.XXX.PlaylistManager. */
    public static String getActionPrefix() {
        final String result = "com.vellelor.westlifefullalbum.Audio457227.PlaylistManager.";
        return result;
    }

    /**
     * Sets the current (active) playlist to aPlaylist, which may be null
     * @param aPlaylist The new current playlist
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        // This is static, so the current playlist is shared across service instances and outlives
        // the service.
        currentPlaylist = aPlaylist;
    }

    private void savePlaylist(Playlist aPlaylist, String aPlaylistUrl) {
        // A null or empty target, or no playlist, is reported as a save error without touching the
        // loader.
        if (aPlaylist == null || aPlaylistUrl == null || "".equals(aPlaylistUrl)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aPlaylistUrl /* filename */, null /* playlist ID */);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // This replaces any previous loader. onDestroy and CANCEL then act on this saving loader.
        playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
        if (playlistLoader==null) {
            return;
        }
        try {
            playlistLoader.save(this, aPlaylistUrl);
            updateStatus(PlaylistStatus.SAVED);
            // Broadcasts that the playlist was saved
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, aPlaylistUrl);
            localBroadcastManager.sendBroadcast(broadcast);
       } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aPlaylistUrl /* filename */, null /* playlist ID */);
       }
    }

    /**
     * Updates the status.
     * The new status can be read from the shared preferences, using PREFS_KEY and STATUS_KEY
     *
     * @param  aPlaylistStatus   The new status
     */
    private void updateStatus(PlaylistStatus aPlaylistStatus) {
        status = aPlaylistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor==null) {
            return;
        }
        editor.putString(STATUS_KEY, aPlaylistStatus.name());
        // commit writes synchronously, so that readStatus callers such as isLoading see the new
        // status as soon as this returns.
        editor.commit();
    }

    /**
     * Broadcasts the BROADCAST_ERROR event
     * @param aFileName The playlist file name, or null
     * @param aPlaylistId The playlist ID, or null
     */
    private void broadcastError(String aFileName, String aPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers must update the status before
        // broadcasting an error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (aFileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, aFileName);
        }
        if (aPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the current (active) playlist, or null if no valid playlist
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the playlist manager busy expanding a playlist?
     *
     * @param  aContext     The context from which to grab the PREFS_KEY shared preferences
     * @return Whether the playlist manager is busy expanding a playlist
     */
    static boolean isExpanding(ContextWrapper aContext) {
        return (readStatus(aContext)==PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist manager busy loading a playlist?
     *
     * @param  aContext     The context from which to grab the PREFS_KEY shared preferences
     * @return Whether the playlist manager is busy loading a playlist or expanding one
     */
    static boolean isLoading(ContextWrapper aContext) {
        PlaylistStatus playlistStatus = readStatus(aContext);
        // Expanding counts as loading, because expansion builds a new playlist.
        return ((playlistStatus==PlaylistStatus.LOADING) || (playlistStatus==PlaylistStatus.EXPANDING));
    }

    /**
     * Is the playlist manager busy saving a playlist?
     *
     * @param  aContext     The context from which to grab the PREFS_KEY shared preferences
     * @return Whether the playlist manager is busy saving a playlist or expanding one
     */
    static boolean isSaving(ContextWrapper aContext) {
        PlaylistStatus playlistStatus = readStatus(aContext);
        // Expanding counts as saving, because an expansion may be followed by a save.
        return ((playlistStatus==PlaylistStatus.SAVING) || (playlistStatus==PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every path that
        // broadcasts uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels ongoing operations */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so that the save can run to
        // completion.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                 (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // Setting the state directly marks the loader as cancelled for the isCancelled
                // checks in onHandleIntent.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
             }
        }
        if ((playlistExpander != null) &&
             (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancelling the expander makes onHandleIntent report CANCELLED_EXPANDING instead of a
            // result.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Each status is also written to shared preferences, so other components can poll it
            // through isLoading, isSaving and isExpanding.
            updateStatus(PlaylistStatus.LOADING);
            final String playlistFile   = intent.getStringExtra(EXTRA_FILENAME);
            // When the caller sets no max age, a playlist older than 24 * 3600 * 1000 = 86,400,000
            // ms (one day) counts as stale. buildLoadIntent always passes 0, so its loads are
            // never checked for age.
            final long   maxAge         = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            if (playlistFile == null || "".equals(playlistFile)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null /* playlist ID */);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFile, maxAge);
            // Cancellation is checked after the load returns, so a cancel wins over a playlist
            // that did load. In that case the playlist is not made current.
            if (cancelRequested || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null /* playlist ID */);
                return;
            }
            if (playlist != null) {
                if (playlist!=null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before broadcasting, so receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND, or ERROR_LOADING, which also
            // covers a loader that failed.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
            localBroadcastManager.sendBroadcast(broadcast);
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist!=null) {
                // We need playlistID later when we broadcast the result.
                // So we need to save a copy before it changes
                String playlistId = playlist.id;
                // Each resource id is 0 when the extra is absent.
                final int    filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int    titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int    descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int    trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFile        = intent.getStringExtra(EXTRA_FILENAME);
                Playlist expanded = null; // The expanded playlist, if any

                boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only an empty name turns off saving. A null name keeps save as requested, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if ("".equals(playlistFile)) {
                    save = false;
                }
                if (cancelRequested) {
                    // A cancel that arrived before expansion skips the work entirely and reports
                    // the current playlist's id.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = null;
                    // The do/while(false) block lets each break skip the rest of the steps.
                    // Control then falls through to the cancel and result checks with expanded
                    // still null.
                    do {
                        resources = this.getResources();
                        if (resources==null) {
                            break;
                        }
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander == null) {
                            break;
                        }
                        final String[] tracURLs     = resources.getStringArray(filesResId);
                        final String[] trackTitles  = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes   = resources.getStringArray(trackTypesResId);
                        playlistExpander.subtitle = playlist.subtitle;
                        playlistExpander.album = playlist.album;
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;
                        expanded = playlistExpander.addTracks(tracURLs, trackTitles, descriptions, trackTypes).build();
                    } while(false);
                }
                // A cancelled expander takes priority over a playlist that was built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // This receives the playlist as it was before expansion, not the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one only after expansion
                        // succeeds, and before the broadcast goes out.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saves the new playlist
                    if (save) {
                        // The save runs after the EXPANDED broadcast. Its own SAVED or ERROR
                        // broadcast follows, and it overwrites the EXPANDED status.
                        savePlaylist(expanded, playlistFile);
                    }
                } else {
                    // A null result with no cancel covers missing resources as well as a failed
                    // build.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither file nor id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here, and savePlaylist may replace it with ERROR_SAVING if its inputs
            // are invalid.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent!=null) {
          String action = intent.getAction();
          if (ACTION_CANCEL.equals(action)) {
              // This flag is never reset in this class. Once set, every later load or expand in
              // this service instance reports itself as cancelled.
              cancelRequested = true;
              if (playlistLoader != null) {
                  playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
              if (playlistExpander != null) {
                  playlistExpander.cancel();
              }
              stopSelf();
          }
        }
        // onStartCommand runs on the main thread before the intent is queued. That lets CANCEL set
        // the flags while the worker is still busy with an earlier intent. The CANCEL intent is
        // still queued and later reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
