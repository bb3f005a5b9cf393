/*
 * Runs playlist jobs as an IntentService: load from a file, expand the current playlist from
 * string-array resources, save it, or cancel. Intents are handled one at a time on a worker
 * thread. Each step writes a status to shared preferences, so the static helpers can query
 * progress from any Context. Results go out as local broadcasts. The static currentPlaylist is the
 * shared state: a load sets it, an expand reads it and replaces it, and a save writes it, so an
 * expand or save needs a prior load or setCurrentPlaylist. A cancel acts in onStartCommand on the
 * main thread by flagging the loader or expander that the worker thread is using.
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

public class Audio457222_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix exposes to
     * receivers that match by prefix.
     */
    private static final String ACTION_PREFIX = "com.vellelor.westlifefullalbum.Audio457222.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts are sent through LocalBroadcastManager, so only receivers in this process see
     * them, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status at broadcast time, which receivers can turn back
     * into the enum with valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file holding the single STATUS key, so readStatus works without a running
     * service instance.
     */
    private static final String PREFERENCES_NAME = "com.vellelor.westlifefullalbum.Audio457222.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread after a load or
     * before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a service instance, which the IntentService stops once its
     * queue is empty, and so the static accessors can reach it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a job the worker thread is
     * running; a save also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio457222_PlaylistManager() {
        super("Audio457222_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age, so
     * the one-day default in onHandleIntent does not apply to these intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio457222_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and its age is
     * within the bound, and sets FRESH, STALE, ERROR_LOADING or NOT_FOUND. For example, with
     * maxAge 86400000 and a timestamp one hour old, age is 3600000 and the result is FRESH. A
     * timestamp in the future gives a negative age, which is STALE. A cancelled loader returns
     * null and leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus error;

            try {
                // The time is taken before load runs, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if ( ! loader.isCancelled() && ! loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // a max age of zero or less accepts a saved playlist of any age
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        updateStatus(PlaylistStatus.STALE);
                }
                else if (loader.isFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                // The success path returns here; both catch paths fall through to
                // updateStatus(error) and return null.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException, or the
                // second catch would be unreachable and fail to compile.
                error = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }

            updateStatus(error);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that matches no enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status, not the instance field, so they reflect the last
     * status any instance committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a loader and writes it, ending in SAVED plus a
     * PLAYLIST_SAVED broadcast with the filename, or in ERROR_SAVING when an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            updateStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit writes synchronously, so a readStatus right after this
     * call already sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);    // one day

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns and wins over whatever status
                // loadPlaylist set, overwriting it with CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one it ends with ERROR_EXPANDING.
                Playlist original = currentPlaylist;
                if (original == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String originalPlaylistId = original.id;
                Playlist expanded = null;
                // The ids default to 0, and Resources.getStringArray(0) throws NotFoundException,
                // so callers must supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }

                if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes only the id and title, so the remaining metadata is
                        // copied over by hand to carry it into the expanded playlist.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String urls[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypesStr[] = resources.getStringArray(trackTypesResId);

                            expander.author = original.author;
                            expander.info = original.info;
                            expander.description = original.description;
                            expander.image = original.image;

                            expanded = expander.addTracks(urls, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }

                // A cancel arriving through onStartCommand while addTracks runs is detected here
                // and takes priority over the result.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(original);

                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs on the same worker thread right away, moving the status on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Persisted at once, even though savePlaylist may then replace it with
                // ERROR_SAVING on invalid input.
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a
        // running job at once instead of waiting in the queue. The cancel intent is still queued
        // through super, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // interrupt any loading or expanding in progress
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the service to stop; onDestroy then cancels whatever loader or expander is
            // still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, which relies on onCreate running before the
        // first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any loading or expanding that is still running
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
