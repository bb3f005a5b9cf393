package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.vellelor.westlifefullalbum.Playlist.PlaylistExpander;
import com.vellelor.westlifefullalbum.Playlist.PlaylistLoader;
import com.vellelor.westlifefullalbum.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class works as an asynchronous front end for loading, expanding and saving playlists.
 * It also provides ways to save and read the current playlist status to and from the shared preferences.
 */
public class Audio457217_PlaylistManager extends IntentService {

/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
 * on the worker thread, and both read these fields.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile boolean cancelled;
private volatile PlaylistLoader loader;
private volatile PlaylistExpander expander;
/**
 * Static, so the playlist outlives each service instance; IntentService stops itself once its
 * queue is empty.
 */
private static Playlist currentPlaylist;
private LocalBroadcastManager broadcaster;

/* -- Constructor -- */

public Audio457217_PlaylistManager() {
  // IntentService names its worker thread with this string.
  super("Audio457217_PlaylistManager");
}

/* -- Public static methods -- */

/**
 * This method just returns the prefix for the action strings in this class.
 *
 * @return The action prefix.
 */
public static String getActionPrefix() {
  return "com.vellelor.westlifefullalbum.Audio457217.PlaylistManager.";
}

/**
 * Get the current playlist status.
 *
 * @param contextProvider The caller's {@link ContextWrapper} implementation.
 *
 * @return The current playlist status.
 */
static PlaylistStatus readStatus(ContextWrapper contextProvider) {
  PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
  // The preferences file name is the action prefix minus its trailing dot, the same name setStatus
  // writes to.
  SharedPreferences prefs =
    contextProvider.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                                         Context.MODE_PRIVATE);
  if (prefs != null) {
    if (prefs.contains("STATUS")) {
      // valueOf throws if the stored text is not a PlaylistStatus constant name.
      returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
  }
  return returnStatus;
}

/**
 * Get a new intent for starting an async playlist load.
 *
 * @param contextProvider The caller's {@link Context}.
 * @param filename The full path to the playlist file to load.
 *
 * @return An {@link android.content.Intent Intent} that the caller can use to start loading the
 * playlist asynchronously.
 */
static Intent createLoadIntent(Context contextProvider, final String filename) {
  Intent loadIntent =
    new Intent(getActionPrefix() + "action.LOAD", null, contextProvider, Audio457217_PlaylistManager.class);
  loadIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
  // A maximum age of 0 means no age limit in loadPlaylistFile. Without this extra, onHandleIntent
  // falls back to 86400000 ms, which is one day.
  loadIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
  return loadIntent;
}

/**
 * Is the expand command currently running.
 *
 * @param contextProvider The caller's {@link ContextWrapper} implementation.
 *
 * @return whether this class is currently expanding a playlist.
 */
static boolean isExpanding(ContextWrapper contextProvider) {
  PlaylistStatus status = readStatus(contextProvider);
  return status == PlaylistStatus.EXPANDING;
}

/**
 * Is the loader currently loading a playlist or is the expander currently expanding one.
 *
 * @param contextProvider The caller's {@link ContextWrapper} implementation.
 *
 * @return whether this class is currently loading or expanding a playlist.
 */
static boolean isLoadingOrExpanding(ContextWrapper contextProvider) {
  PlaylistStatus status = readStatus(contextProvider);
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

/**
 * Is the current playlist being written to disk or is the expander currently expanding one.
 *
 * @param contextProvider The caller's {@link ContextWrapper} implementation.
 *
 * @return whether this class is currently saving or expanding a playlist.
 */
static boolean isSavingOrExpanding(ContextWrapper contextProvider) {
  PlaylistStatus status = readStatus(contextProvider);
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

/**
 * Set the current playlist.
 *
 * @param playlist Current playlist to set.
 */
static void setCurrentPlaylist(Playlist playlist) {
  currentPlaylist = playlist;
}

/**
 * Get the current playlist.
 *
 * @return Current playlist.
 */
static Playlist getCurrentPlaylist() {
  return currentPlaylist;
}

/* -- Private methods -- */

/**
 * Load a playlist from a file.
 *
 * @param filename The name of the file with full path to load.
 * @param maxAgeMillis The maximum age in milliseconds to accept, or 0 or less for no limit.
 *
 * @return The loaded playlist or null if the file does not exist, is older than
 * {@code maxAgeMillis}, or an I/O error occurs or in general failed to load.
 */
private Playlist loadPlaylistFile(final String filename, long maxAgeMillis) {
  Playlist p = null;
  // A new loader for each call lets onStartCommand and onDestroy cancel the one that is running
  // now.
  loader = new PlaylistLoader();
  if (loader != null) {
    try {
      // The time is taken before the load, so a slow read does not add to the file's measured age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.isFailed()) {
        // Canceled or failed to load the playlist file.
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
      }
      long fileMillis = loader.timestamp;
      long age = now - fileMillis;
      // A negative age (file time ahead of the clock) counts as stale when a limit is set.
      // Example: with a limit of 86400000, a file 90000000 ms old is STALE and null is returned.
      if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
        p = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(p);
      }
      else {
        setStatus(PlaylistStatus.STALE);
      }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
  }
  return p;
}

/**
 * Save the playlist to a file.
 *
 * @param p The playlist to save.
 * @param filename The name of the file with full path to save to.
 */
private void savePlaylist(Playlist p, final String filename) {
  // An empty or null filename is rejected before the SAVING status is written.
  if (p == null || filename == null || "".equals(filename)) {
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }
  setStatus(PlaylistStatus.SAVING);
  // This replaces the loader field, so a later cancel or destroy sees the saving loader. onDestroy
  // skips cancelling it while the status is SAVING.
  loader = new PlaylistLoader(p);
  if (loader != null) {
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent finishedIntent = new Intent();
      finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      finishedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(finishedIntent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
}

/**
 * Broadcast an error together with the current status.
 *
 * @param filename The name and full path of the file if load/save was active or null.
 * @param playlistId The playlist id if expander was active or null.
 */
private void broadcastError(final String filename, final String playlistId) {
  Intent errorIntent = new Intent();
  errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
  // The status is read from the field, so callers must call setStatus before broadcastError for
  // the broadcast to carry the right value.
  errorIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", status.name());
  if (filename != null) {
    errorIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
  }
  if (playlistId != null) {
    errorIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  }
  broadcaster.sendBroadcast(errorIntent);
}

/**
 * Set the current status in memory and persist it in the {@code IntentService} shared preferences.
 *
 * @param newStatus The new status to apply.
 */
private void setStatus(final PlaylistStatus newStatus) {
  status = newStatus;
  SharedPreferences prefs =
    getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
  if (prefs != null) {
    SharedPreferences.Editor e = prefs.edit();
    if (e != null) {
      e.putString("STATUS", newStatus.name());
      // commit writes synchronously, so another component calling readStatus right after sees the
      // new value.
      e.commit();
    }
  }
}

/* -- Overridden base class lifecycle methods -- */

@Override
public void onCreate() {
  super.onCreate();
  // It is set here rather than in the constructor because the context is not usable until
  // onCreate.
  broadcaster = LocalBroadcastManager.getInstance(this);
}

@Override
protected void onHandleIntent(Intent intent) {
  if (intent == null) {
    return;
  }
  final String action = intent.getAction();
  if ((getActionPrefix() + "action.LOAD").equals(action)) {
    // LOADING is written before the filename is checked, so readStatus shows LOADING even for a
    // request that fails at once.
    setStatus(PlaylistStatus.LOADING);
    final String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
    final long maxAgeMillis = intent.getLongExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                  86400000L);
    if (filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    Playlist p = loadPlaylistFile(filename, maxAgeMillis);
    // Cancellation is checked after the load, so a cancel that arrives mid-load reports
    // CANCELLED_LOADING even if a playlist was read.
    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
    }
    else {
      if (p != null) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = p;
        finishedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
        finishedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", p.id);
        broadcaster.sendBroadcast(finishedIntent);
      }
      else {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
        finishedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.STATUS", status.name());
        finishedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(finishedIntent);
      }
    }
  }
  else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);
    // A local copy is taken because the static field can be replaced from other threads.
    final Playlist current = currentPlaylist;
    if (current == null) {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    final String currentPlaylistId = current.id;
    // The resource ids default to 0. getStringArray then throws, because 0 is never a valid
    // resource id.
    final int filesResId = intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
    final int titlesResId = intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
    final int descriptionsResId =
      intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    final int trackTypesResId =
      intent.getIntExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

    final String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
    // A missing (null) filename passes this check, and savePlaylist then reports ERROR_SAVING.
    final boolean saveAfterExpanding = !"".equals(filename) &&
                                       intent.getBooleanExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                         false);
    Playlist p = null;
    if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, current.id);
      return;
    }
    else if (current != null) {
      final Resources res = getResources();
      if (res != null) {
        expander = new PlaylistExpander(current.id, current.title);
        if (expander != null) {
          String[] files = res.getStringArray(filesResId);
          String[] titles = res.getStringArray(titlesResId);
          String[] descriptions = res.getStringArray(descriptionsResId);
          String[] trackTypes = res.getStringArray(trackTypesResId);
          expander.author = current.author;
          expander.info = current.info;
          expander.description = current.description;
          expander.image = current.image;
          p = expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
      }
    }
    if (expander != null && expander.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, currentPlaylistId);
    }
    else {
      if (p != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // The service is notified with the previous playlist, before currentPlaylist is replaced
        // by the expanded one.
        AudioService.onPlaylistExpanded(current);
        if (p != null) {
          Intent finishedIntent = new Intent();
          finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = p;
          finishedIntent.putExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.PLAYLIST_ID", p.id);
          broadcaster.sendBroadcast(finishedIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(p, filename);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, currentPlaylistId);
      }
    }
  }
  else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    // savePlaylist also sets SAVING, but only after its own validation passes.
    setStatus(PlaylistStatus.SAVING);
    final String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.PlaylistManager.extra.FILENAME");
    savePlaylist(currentPlaylist, filename);
  }
  else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    // Cancelling is done in onStartCommand.
  }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
  // CANCEL is handled here because onStartCommand runs at once, while onHandleIntent would only
  // see it after the current work finishes.
  if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
    cancelled = true;
    if (loader != null) {
      loader.state = LoaderState.CANCELLED;
    }
    if (expander != null) {
      expander.cancel();
    }
    // stopSelf leads to onDestroy, which cancels any loader or expander that is still running.
    stopSelf();
  }
  int retVal = super.onStartCommand(intent, flags, startId);
  return retVal;
}

@Override
public void onDestroy() {
  // A save in progress is left alone, so the file is not cut off part way through.
  if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    loader.state = LoaderState.CANCELLED;
  }
  if (expander != null && (expander.isPending() || expander.isRunning())) {
    expander.cancel();
  }
  super.onDestroy();
}

} // Audio457217_PlaylistManager
