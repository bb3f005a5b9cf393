/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so static helpers such as isExpanding can read progress from any
 * context without a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist. EXPAND builds on that playlist and SAVE writes it out, so one of them needs a
 * prior LOAD or setCurrentPlaylist. CANCEL skips the queue: onStartCommand flags the service and
 * its current loader or expander, then stops the service.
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

public class Audio457223_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Mirror of the last value passed to setStatus. It is volatile because onHandleIntent writes
     * it on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives service instances; it holds the playlist from the last successful
     * load or expand, or one given to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset in this class, so every later check in this instance sees the
     * service as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy reach into it from the main
     * thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio457223_PlaylistManager() {
        super("Audio457223_PlaylistManager");
    }

    /**
     * Builds a LOAD request for fileName with a max age of 0, which turns off the staleness check
     * in loadPlaylist.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.LOAD", null, context, Audio457223_PlaylistManager.class);
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", fileName);
        long max_age_milliseconds = 0;
        intent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_milliseconds);
        return intent;
    }

    /**
     * Returns the playlist read from fileName, or null when the loader fails, is cancelled, finds
     * the copy stale or throws. Each outcome except cancellation leaves its own status behind; the
     * caller reads cancellation from the loader itself.
     */
    private Playlist loadPlaylist(String fileName, long max_age_milliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began, not from
                // when reading finished.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A failure that comes from cancellation is not recorded as ERROR_LOADING;
                // onHandleIntent reports it as CANCELLED_LOADING instead.
                if (loader.isFailed() && !loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return result;

                // Example: with the one-day default of 86400000 ms and a copy written 90000000 ms
                // before now, the age exceeds the limit and the result is STALE. A timestamp later
                // than now gives a negative age, which is also treated as stale.
                long age = now - loader.timestamp;

                // A max age of 0 or less means any saved copy is accepted
                if (max_age_milliseconds > 0 && (age < 0 || age > max_age_milliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores currentPlaylist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, from the same preferences file and key; returns
     * UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Common prefix of the action and broadcast names used here, for example prefix plus
     * "action.LOAD". The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName and broadcasts PLAYLIST_SAVED. When either input is null or
     * empty, or the write throws, it sets ERROR_SAVING and broadcasts ERROR instead.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set here as well because EXPAND reaches this method without passing through the SAVE
        // branch. While the status is SAVING, onDestroy leaves the loader untouched.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            loader.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            Intent localIntent = new Intent();
            localIntent.setAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(localIntent);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus that follows in this process sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR carrying the current status field, so callers must call setStatus first.
     * fileName and playlistId are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding, these read the persisted status rather than the field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left as it is; otherwise a pending or running loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit defaults to one day (24 × 60 × 60 × 1000 =
            // 86400000 ms); newLoadIntent always supplies 0.
            long max_age_milliseconds = intent.getLongExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // Checked after LOADING is written, so observers can briefly see LOADING before
            // ERROR_LOADING.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, max_age_milliseconds);

            // Cancellation outranks any result, so even a successfully loaded playlist is neither
            // stored in currentPlaylist nor broadcast as loaded.
            if (cancelled || ((loader != null && loader.isCancelled()))|| ((expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
            else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory("android.intent.category.DEFAULT");

                        currentPlaylist = playlist;

                        localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", fileName);
                        localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
                else {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");

                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell these cases apart.
                    localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", fileName);

                    broadcaster.sendBroadcast(localIntent);
                }
            }

            return;
        }

        if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion adds tracks to the current playlist, so a LOAD or setCurrentPlaylist must
            // come first.
            Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String oldPlaylistId = oldPlaylist.id;

            // Each of the four ids must name a string-array resource; getStringArray throws for an
            // id that is not one, including the default 0.
            int filesResId = intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String fileName = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");

            // An empty file name turns saving off. A null name does not, and savePlaylist then
            // ends in ERROR_SAVING.
            boolean saveAfterExpand = "".equals(fileName) ? false : intent.getBooleanExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else if (oldPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The expander starts from the old playlist's id and title, and the lines
                    // below copy its remaining metadata.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);

                        expander.author = oldPlaylist.author;
                        expander.category = oldPlaylist.category;
                        expander.description = oldPlaylist.description;
                        expander.version = oldPlaylist.version;

                        newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // A CANCEL that arrives while tracks are being added is reported against the old
            // playlist id, and the built playlist is dropped.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the old playlist before currentPlaylist is switched to the
                // new one.
                AudioService.onPlaylistExpanded(oldPlaylist);

                if (newPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory("android.intent.category.DEFAULT");

                    currentPlaylist = newPlaylist;

                    localIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcaster.sendBroadcast(localIntent);
                }

                // Saving runs only after PLAYLIST_EXPANDED has been sent, so a failed save still
                // leaves the expanded playlist current.
                if (saveAfterExpand) {
                    savePlaylist(newPlaylist, fileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }

            return;
        }

        if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current; a null playlist here ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, fileName);

            return;
        }

        if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.vellelor.westlifefullalbum.Audio457223.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() with no start id asks the service to stop regardless of any start
                // requests still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
