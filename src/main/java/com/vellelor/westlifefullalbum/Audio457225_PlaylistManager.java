/*
 * Runs playlist load, expand and save requests as an IntentService, so the intents are handled one
 * at a time on a worker thread. Each step records a PlaylistStatus through setStatus, which also
 * commits it to shared preferences, so the static query methods can read it from any component
 * that has a context. Results go out as local broadcasts. The static currentPlaylist links the
 * actions: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes
 * it to a file. CANCEL is handled in onStartCommand, which can reach a running loader or expander
 * through the volatile fields.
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

public class Audio457225_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ constant starts with the string returned by getActionPrefix.
     */
    public static final String ACTION_CANCEL = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The extra keys lack the Audio457225 segment, so getActionPrefix does not match them.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * getStatus reads this same file name as a literal, so both must stay equal.
     */
    public static final String PREFERENCES_NAME = "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared across the whole process;
     * setCurrentPlaylist can also set it from outside.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. Nothing shown clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written. broadcastError puts its name in the error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio457225_PlaylistManager() {
        super("Audio457225_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist. An intent built without this
     * extra gets the one-day default, 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio457225_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old or throws; the status written
     * before returning tells the cases apart. A loader that is cancelled leaves the status as it
     * was; one that has failed without throwing sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL or onDestroy can mark this loader cancelled while
        // load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading starts, so the age is measured from the start
                // of the request.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: now 100000 and timestamp 40000 give an age of 60000. With a maximum
                    // of 50000 the copy is STALE; with a maximum of 0 or 86400000 it is accepted.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // a positive maximum age rejects copies that are older or dated in the future
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // currentPlaylist is not set here; onHandleIntent sets it only when the
                        // load was not cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                } else if (this.loader.isFailed()) {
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
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for any string that is not a constant name, and setStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus playlistStatusValueOf = playlistStatus;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.vellelor.westlifefullalbum.Audio457225.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            playlistStatusValueOf = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, playlistStatus.name()));
        }
        return playlistStatusValueOf;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.vellelor.westlifefullalbum.Audio457225.PlaylistManager.";
    }

    /**
     * EXPAND and SAVE both read the value stored here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a missing or empty file name is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces this.loader. While the status is SAVING, onDestroy leaves this loader
        // uncancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so another component calling getStatus sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editorEdit = sharedPreferences.edit();
            if (editorEdit != null) {
                editorEdit.putString(PREF_STATUS, playlistStatus.name());
                editorEdit.commit();
            }
        }
    }

    /**
     * The status comes from this.status, so callers call setStatus first. File name and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two checks read the persisted status, not this instance's field, so they
     * work without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so no intent can be handled before onCreate
        // has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled. Otherwise a loader that is pending or
        // running gets its state set to CANCELLED directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so an invalid request moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // The outcome counts as cancelled if the CANCEL flag is set or if the loader or an
                // expander from an earlier EXPAND on this instance reports cancellation.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (loadedPlaylist == null) {
                        // The broadcast carries the status loadPlaylist wrote, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    return;
                }
                // Reached on cancellation even when a playlist was loaded; that playlist is
                // discarded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever LOAD or setCurrentPlaylist left here; with nothing
                // there, it fails at once.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four extras must name string-array resources. A missing one defaults to 0,
                // which getStringArray rejects by throwing Resources.NotFoundException, and
                // nothing here catches it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
                // Example: filename "" gives false. A null filename passes this test when the flag
                // is true, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // during addTracks or build.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source playlist's id, title, author,
                            // image, description and category.
                            this.expander.author = playlist.author;
                            this.expander.image = playlist.image;
                            this.expander.description = playlist.description;
                            this.expander.category = playlist.category;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after build, so a result built after a cancel is thrown
                // away.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the expanded
                    // copy goes only into currentPlaylist and the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                }
                // Reached when getResources returned null or build produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME"));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a LOAD or EXPAND is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
