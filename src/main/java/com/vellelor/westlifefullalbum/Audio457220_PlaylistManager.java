/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE
 * or CANCEL intents: onHandleIntent dispatches the first three, while onStartCommand handles
 * CANCEL on the main thread so it can flag a request that is still running. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static getStatus and
 * isXxx helpers can read it without an instance. The static currentPlaylist is the shared
 * hand-off: loading and expanding replace it, and expanding and saving take their input from it.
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

public class Audio457220_PlaylistManager extends IntentService {
    
    /**
     * Actions accepted by the service; LOAD, EXPAND and SAVE do their work in onHandleIntent,
     * while CANCEL acts in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back; ERROR and NOT_LOADED both carry the status name
     * in EXTRA_STATUS so receivers can tell failures apart.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; the four RES_ID extras name string-array resources read during an expand, and
     * MAX_AGE_MILLISECS bounds how old a loaded playlist may be.
     */
    private static final String EXTRA_FILENAME = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used when a load intent lacks the age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    // PlaylistManager Preferences
    protected static final String PREFS_STATUS = "STATUS";
    /**
     * Preference file that holds the persisted status under PREFS_STATUS.
     */
    private static final String PREFS_NAME = "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager";
    /**
     * Matches the prefix of the action and broadcast names above, but not the prefix of the extra
     * keys.
     */
    public static String getPrefix() {
        return "com.vellelor.westlifefullalbum.Audio457220.PlaylistManager.";
    }

    /**
     * Static, so it outlives a single service instance; written by loads, expands and
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent works on the worker thread, and both sides read or write them.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any onHandleIntent, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio457220_PlaylistManager() {
        super("Audio457220_PlaylistManager");
        // Sets only the in-memory status; the persisted value from an earlier run stays until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with age 0, which turns the staleness check off, so the playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio457220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader reports cancelled or finished, when the playlist is stale, or
     * when loading fails. Each case except cancelled sets a status first.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        long loadTime;
        Playlist playlist = null;
        // Stored in the field so a CANCEL arriving on the main thread can mark this loader
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the load.
                loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled load leaves status at LOADING here; the caller then sets
                    // CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: loadTime 100000 and timestamp 40000 give age 60000, which is accepted
                // with the 86400000 default; a timestamp later than loadTime gives a negative age
                // and counts as STALE. A maxAgeMillis of 0 or less skips the check.
                final long age = loadTime - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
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
     * Returns the last status of the playlist expander or playlis loader
     * 
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Stays UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if
        // the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads through the passed context, so callers outside the service can query the status.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input skips the loader and reports ERROR_SAVING through broadcastError
        // below.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so after this point onDestroy and CANCEL act on the
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here keeps a successful save from also sending the error broadcast
                    // below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        }
        // Reached on bad input or an IOException; status is ERROR_SAVING by then, and
        // broadcastError copies it into the intent.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the playlist expander or loader
     * 
     */
    private void setStatus(final PlaylistStatus status) {
        // Kept in memory for broadcastError and onDestroy, and persisted for the static getters.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from any context even when no
     * instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-flight save is not marked cancelled; a
        // pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted before the extras are read, so isLoadingOrExpanding reports true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the 24-hour default.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: a playlist loaded just before a CANCEL is
                    // dropped and reported as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(responseIntent);
                    } else {
                        // loadPlaylist returned null without a cancel; the status sent in
                        // EXTRA_STATUS tells why, for example STALE or NOT_FOUND.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the currentPlaylist taken here; if none is set, it ends as
                // ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Missing ids default to 0; getStringArray below throws
                    // Resources.NotFoundException for an id that names no string array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off; a null one still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived before this point ends the expand with no work done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so CANCEL or onDestroy can cancel it during
                            // addTracks or build.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the source playlist's four arrays and
                                // adds the four resource arrays to them; build yields the playlist
                                // that replaces currentPlaylist.
                                expander.filesSource = sourcePlaylist.files;
                                expander.titlesSource = sourcePlaylist.titles;
                                expander.descriptionsSource = sourcePlaylist.descriptions;
                                expander.trackTypesSource = sourcePlaylist.trackTypes;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel during expansion discards the built
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, while currentPlaylist
                        // becomes the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see that first;
                        // status then moves to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds, so a save issued after a load or expand
                // writes that result.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or
        // expander of a request still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand below still queues the CANCEL intent, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
