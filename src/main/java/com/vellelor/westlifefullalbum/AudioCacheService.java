/*
 * Runs an Android service that keeps one current in-memory map of audio cache entries, keyed by
 * source URI. It starts separate services to download files, to load and save named cache maps,
 * and to update entries of caches that are not current, and it reports state changes through local
 * broadcasts. Requests arrive as start intents handled by onStartCommand or as direct calls
 * through the binder from onBind. Worker results come back as local broadcasts to four inner
 * receivers registered in onCreate, which update item states, the pending download set and the
 * active download counter. When that counter drops to zero, the current map is saved if it changed
 * since the last save, and the foreground notification is removed.
 */
package com.vellelor.westlifefullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current map is held in cache and named by currentFilename. One save and one load are tracked
 * at a time through savingFilename and loadingFilename. When queuedFilename is non-empty, it is
 * loaded once the running save succeeds, is cancelled or fails. All receivers and binder calls
 * share these fields.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Registers a map under a name in the static registry, or unregisters the name when the map is
     * null; the registry is created on first use. A null or empty name is ignored, and registering
     * an existing name replaces its map. ConcurrentHashMap throws on null keys and values, so
     * these guards keep put and remove from throwing.
     */
    public static void putCacheMap(String cacheMapName, AudioCacheMap map) {
        if (cacheMapName != null && cacheMapName.length() != 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }
            if (cacheMaps != null) {
                // A null map cannot be stored in a ConcurrentHashMap, so null is treated as a
                // request to drop the name.
                if (map != null) {
                    cacheMaps.put(cacheMapName, map);
                } else {
                    cacheMaps.remove(cacheMapName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * is not registered. switchCache reads null as "not in memory yet" and starts a load.
     */
    public static AudioCacheMap getCacheMap(String cacheMapName) {
        if (cacheMapName == null || cacheMapName.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(cacheMapName);
    }

    /**
     * Static registry of cache maps keyed by cache file name, shared by every instance in the
     * process. startSave registers a map here before starting the saver, which receives only the
     * name. The registry is created lazily by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to each map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast (key as FROM_URI, file as TO_PATH) or into an ERROR broadcast with a
     * localized message naming the file.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Field initializers run in textual order, so fileDeleteCallback is already set when this map
     * is built. Moving this line above that field would pass null. onDestroy sets cache to null,
     * and most public methods check for that.
     */
    AudioCacheMap cache = new AudioCacheMap(fileDeleteCallback);
    /**
     * An empty name means no cache is selected yet, and selectCache then keeps the current entries
     * when a name is first chosen.
     */
    private String currentFilename = "";
    /**
     * Name of the cache file whose save is running. startSave skips a request for this same name,
     * and the saver receiver only reacts to results for it, clearing it afterwards.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is running. startLoad skips a repeat request for it, and
     * the loader receiver clears it on a matching result.
     */
    private String loadingFilename;
    /**
     * A name waiting to be loaded after the current save ends. It is cleared as soon as that load
     * starts.
     */
    private String queuedFilename = "";


    /**
     * Each receiver field is non-null exactly while it is registered: onCreate registers it only
     * when null, and onDestroy unregisters it and nulls it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration needs it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Built once and then reused, so progress updates only change the text and the progress bar of
     * the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads in flight. The receivers set it back to null when the last key is removed,
     * so each reader must check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started by download(). Each DOWNLOADED, CANCELLED or ERROR result for a
     * pending key lowers it, and it is clamped at zero. Reaching zero saves the current map and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Set when the saver reports SAVED for savingFilename. It is compared with lastChangedTime to
     * decide if a save is needed.
     */
    private long lastSavedTime;
    /**
     * Stamped on each item state change and after a load or merge. For example, with a change at
     * 1000 ms and a save at 900 ms, hasChangedSinceSave is true.
     */
    private long lastChangedTime;

    /**
     * Optional extra observer, called after each STATUS_CHANGE broadcast when non-null.
     */
    private AudioCacheListener.StatusListener listener;
    /**
     * Attached to the current map. Each state change stamps lastChangedTime, broadcasts
     * STATUS_CHANGE with the state's enum name and the key, and then informs listener.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();
            Intent responseIntent = new Intent();
            responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.STATUS_CHANGE");
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.STATUS", state.name());
            responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILE", key);

            broadcastManager.sendBroadcast(responseIntent);

            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Saves the current map under currentFilename only if something changed since the last
     * recorded save. Both onDestroy and the end of the last active download use it.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            long updated = System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file has been
     * merged away or was reported missing. It uses the key "notfound_" plus the name, so
     * mergeAndDeleteCache will skip that name later. apply() writes in the background. The method
     * is static, so any Context can be passed.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() != 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name and starts the saver for that name. A request for the name
     * already in savingFilename is dropped. A request for another name replaces savingFilename,
     * and saver results are always matched against the latest value.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() != 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                // Not already being saved
                Intent saveIntent = new Intent(this, com.vellelor.westlifefullalbum.AudioCacheSaver.class);
                // The intent carries only the name, so the map must be in the registry under that
                // name before the saver starts.
                putCacheMap(filename, map);
                saveIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILENAME", filename);
                savingFilename = filename;
                // On Android 8.0 and later this starts the service as a foreground service, which
                // must then call startForeground promptly. On older versions it is a plain
                // startService.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * When the named map is not in memory yet, a fresh empty map is made current (or, if asked to
     * merge, the current map is kept) and filled later by the loader. Otherwise the service
     * listeners are reattached and, if asked, the entries of the previous cache are merged in.
     */
    private void switchCache(String filename, boolean mergeCaches) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // With merging and an existing map, the current map is kept and only re-registered
            // under the new name, so entries made before any name was chosen survive. For example,
            // selectCache("a") with no current name reuses the map, registers it as "a" and starts
            // loading "a".
            if (!mergeCaches || cache == null) {
                cache = new AudioCacheMap(fileDeleteCallback);
            }
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            // startLoad ignores the call if the same name is already loading. The LOADED result
            // later re-enters switchCache through the loader receiver.
            startLoad(filename);
        } else {
            map.deleteListener = fileDeleteCallback;
            map.statusListener = statusListener;
            // The identity check stops a map from merging into itself, since the registry may
            // already hold the current map under this name.
            if (mergeCaches && cache != null && (map != cache)) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set here, before the asynchronous LOADED broadcast arrives on the main thread, because
        // the loader receiver only adopts a load whose name equals currentFilename.
        currentFilename = filename;
    }

    /**
     * Strictly greater, so a change and a save in the same millisecond count as saved. Both times
     * start at 0, so this is false until the first change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android 8.0 and later.
     * setOnlyAlertOnce keeps the frequent progress updates silent, and setOngoing stops the user
     * from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, even when that name is not currentFilename, as
     * onStartCommand can pass any name.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * The set is created on first use. Adding a key that is already there changes nothing, so
     * DOWNLOADING broadcasts may re-add keys freely.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, sent when a load, save or
     * download fails without details.
     */
    void broadcastError() {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Starts the loader for a name unless that name is already loading, and clears queuedFilename
     * if it was this name. It uses a plain startService, unlike the saver. loadingFilename is
     * cleared by the loader receiver on LOADED for the current name, and on matching CANCELLED,
     * FILE_NOT_FOUND or ERROR.
     */
    void startLoad(String filename) {
        if (filename != null && filename.length() != 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * These setters pass through to the current map and do nothing once onDestroy has set cache to
     * null.
     */
    public void setProgress(String filename, int percent) {
        if (cache != null) {
            cache.setProgress(filename, percent);
        }
    }

    public void setItemState(String filename, CacheItem.CacheState newState) {
        if (cache != null) {
            cache.setState(filename, newState);
        }
    }

    /**
     * Reports a finished download, with the source key as FROM_URI and the local file as TO_PATH.
     * Both the download receiver and the updater receiver use it.
     */
    void broadcastDownloaded(String filename, String destPath) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.DOWNLOADED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", filename);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(responseIntent);
    }

    public void setItemSaved(String filename, boolean isSaved) {
        if (cache != null) {
            cache.setSaved(filename, isSaved);
        }
    }

    /**
     * Returns true when the key is already pending, when an existing file is reused
     * (ALREADY_IN_CACHE broadcast, no download), or when a download was started. Returns false
     * when the cache is null, the key is empty, or caching is disabled. The playIntent travels
     * with the download and is sent by a receiver after success if autoplay was asked for.
     */
    public boolean download(String filename, boolean overwrite, boolean playItemAfterDownload,  PendingIntent playIntent) {
        // Checked first, so a repeated request while a download is in flight neither starts a
        // second download nor raises activeDownloads again.
        if (isPendingDownload(filename)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && filename != null && filename.length() != 0) {
            // The map must report a file, and that file must still exist on disk. If the entry
            // says saved but the file is gone, execution falls through to a fresh download.
            if (!overwrite && cache.hasFile(filename)) {
                String destFile = cache.getPath(filename);
                File destFileObj = new File(destFile);
                if (destFileObj.exists()) {
                    cache.setState(filename, CacheItem.CacheState.READY);
                    Intent playIntent2 = new Intent();
                    playIntent2.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    playIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                    playIntent2.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", filename);
                    playIntent2.putExtra("com.vellelor.westlifefullalbum.extra.TO_PATH", destFile);
                    broadcastManager.sendBroadcast(playIntent2);
                    return true;
                }
            }

            // With caching disabled, nothing is queued and the method returns false.
            if (CacheSettings.isEnabled()) {
                cache.setState(filename, CacheItem.CacheState.QUEUED);
                // The mkdirs result is not checked. It returns false both when the directory
                // already exists and when creation fails.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // A new path is created and stored in the entry before the intent is built, so
                // TO_PATH reads back the stored path.
                String destFile = cache.createPath(filename);
                cache.setPath(filename, destFile);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", filename);
                downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.TO_PATH", cache.getPath(filename));
                downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", playItemAfterDownload);
                // Tags the download with the cache that was current when it was started. If the
                // user switches caches meanwhile, the receiver sends the result to the updater for
                // that cache instead.
                downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT", playIntent);
                }

                downloadIntent.putExtra("com.vellelor.westlifefullalbum.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.vellelor.westlifefullalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // The counter and the foreground notification are raised only when a download is
                // started. Only a DOWNLOADED, CANCELLED or ERROR broadcast for a pending key brings
                // it back down.
                ++activeDownloads;
                // Every started download calls startForeground with the same notification id, so
                // there is one notification, which PROGRESS broadcasts later update.
                startForeground(R.id.audio_download_notification, notification);

                startService(downloadIntent);
                // Recorded as pending so a repeated call returns early, and so end results for
                // this key lower activeDownloads.
                addPendingDownload(filename);
                return true;
            }
        }


        return false;
    }

    /**
     * Reports a removed file, with the source key as FROM_URI and the deleted local file as
     * TO_PATH.
     */
    void broadcastDeleted(String filename, String destPath) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.DELETED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", filename);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then merges the current entries into that map, adopts it under the current name and deletes
     * the old file. Nothing happens when preferences mark the name as not found or when it is the
     * current cache.
     */
    public void mergeAndDeleteCache(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            boolean notfound = false;
            int len = cacheFilename.length();
            if (len > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + cacheFilename, false);
                }
            }
            // markNotFound sets this flag after a merge or a missing file, so later calls for that
            // name start no load.
            if (!notfound && !cacheFilename.equals(currentFilename)) {
                // Has cache file, load and merge with current cache
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILENAME", cacheFilename);
                loadIntent.putExtra("com.vellelor.westlifefullalbum.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * ERROR broadcast carrying a readable message and the related key.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE", message);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILE", filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Three cases, traced. If the name is already current, nothing happens. If no name is current,
     * switchCache(name, true) keeps the in-memory entries. If "a" is current and "b" is selected,
     * "a" is registered and saved, and switchCache("b", false) either adopts a registered "b" or
     * starts with an empty map and loads it. When cache is null, execution goes straight to
     * switchCache(name, false).
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // Already the correct cache
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Already have an active cache
                putCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Null-safe membership test. A null set means nothing is pending.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts a download that does not overwrite, does not autoplay and has no play intent.
     */
    public boolean downloadItem(String filename) {
        return download(filename, false, false, null);
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING gets a CANCEL request; other states are ignored.
     * The downloader's CANCELLED broadcast then reaches FileDownloaderReceiver, which marks the
     * item, clears it from pending and lowers the counter.
     */
    public void cancelDownload(String filename) {
        if (cache != null && filename != null && filename.length() != 0) {
            CacheItem.CacheState state = cache.getState(filename);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.vellelor.westlifefullalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", filename);
                cancelIntent.putExtra("com.vellelor.westlifefullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the entry reports a file, even if its path is empty and nothing is
     * done, and before an asynchronous delete has finished. Returns false with caching disabled,
     * no cache, an empty key or no file. An existing file is deleted by a FileDeleteTask. A
     * missing file only resets the entry, with no broadcast.
     */
    public boolean deleteItem(final String filename) {
        if (cache != null && filename != null && filename.length() != 0 && CacheSettings.isEnabled()) {
            if (cache.hasFile(filename)) {
                String targetFile = cache.getPath(filename);
                if (targetFile !=null && targetFile.length() > 0) {
                    File targetFileObj = new File(targetFile);
                    final String targetFileFinal = targetFile;
                    if (targetFileObj.exists()) {
                        // This local callback shadows the field of the same name and serves only
                        // this deletion. On success, the entry becomes unsaved and READY and a
                        // DELETED broadcast follows.
                        FileDeleteTask.DeleteCallback fileDeleteCallback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setSaved(filename, false);
                                    cache.setState(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, targetFileFinal);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, targetFileFinal));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(fileDeleteCallback);
                        deleteTask.execute(targetFileFinal);
                    } else {
                        // The file is already gone, so the entry is reset at once to match the
                        // disk.
                        cache.setSaved(filename, false);
                        cache.setState(filename, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers receive an object instead
     * of null.
     */
    public CacheItem getItem(String filename) {
        return cache != null? cache.getItem(filename): CacheItem.empty();
    }

    /**
     * These queries answer false or an empty path when the service has no map, for example after
     * onDestroy.
     */
    public boolean hasItem(String filename) {
        return cache != null ? cache.containsItem(filename) : false ;
    }

    public boolean isCached(String filename) {
        return cache != null ? cache.hasFile(filename) : false ;
    }

    public String getItemPath(String filename) {
        return cache != null ? cache.getPath(filename) : "";
    }

    /**
     * Announces that a cache file was loaded or merged. The name is sent as FILENAME.
     */
    void broadcastLoaded(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.LOADED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Announces a cancelled load or save. The name is sent as FILENAME.
     */
    void broadcastCancelled(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.CANCELLED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Each bind receives a new LocalBinder wrapping this service, through which clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Creates the notification channel, makes sure a usable map exists with statusListener
     * attached, and registers the four receivers. Registration is skipped for a receiver that is
     * already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notification channels need at least 8.0+
            NotificationChannel mChannel;
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel("audio_cache", name, importance);
            // Keeps the download notification off the lock screen, and setShowBadge keeps it off
            // the launcher badge.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);

            // Disable lights and vibration for this particular notification
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The field initializer already built a map, so this only replaces a null map or the
        // shared AudioCacheMap.EMPTY instance.
        if (cache ==  null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(fileDeleteCallback);
        }
        // Without this, item state changes would not be broadcast or stamped into lastChangedTime.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // One filter collects every downloader result this receiver handles. CATEGORY_DEFAULT
            // matches the category that the broadcasts in this file add.
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.vellelor.westlifefullalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.vellelor.westlifefullalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSave for any name goes ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first startLoad for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of SET_DOWNLOADED requests sent to the updater for caches that were not
            // current when their download finished.
            IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.vellelor.westlifefullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.vellelor.westlifefullalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so results that arrive later are not handled by this
     * instance. It then saves the map if it changed and detaches the listeners before dropping the
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        // The receivers are already unregistered, so this save's SAVED result is not handled here,
        // and lastSavedTime is not updated.
        saveCurrentCache();

        // The map may still be held in the static registry, so its listeners are cleared to stop
        // callbacks into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running.
     * SAVE_CACHE and LOAD_CACHE fall back to the current name when none is given. DOWNLOAD and
     * DELETE read the key from FROM_URI. START_NOT_STICKY tells the system not to recreate the
     * service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // For example, SAVE_CACHE with no FILENAME while "a" is current saves under "a". If
            // nothing is current either, the name stays empty, and startSave ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean saveOnlyIfChangedSinceSave = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only if lastChangedTime is later than
            // lastSavedTime. Otherwise it always runs.
            if (!saveOnlyIfChangedSinceSave || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwriteExistingFile = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean playFileAfterDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // An optional PendingIntent that a receiver sends after the file has been downloaded,
            // when autoplay is set.
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(filename, overwriteExistingFile, playFileAfterDownload, playIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(filename);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles loader results. LOADED either completes the merge started by mergeAndDeleteCache or
     * adopts a normal load for the current name. CANCELLED and ERROR only matter for the running
     * load. FILE_NOT_FOUND from a merge request marks the name so it is not tried again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.vellelor.westlifefullalbum.extra.MERGE_AND_DELETE", false);

                    // Merge branch: the loaded file's entries become the current cache, and the
                    // old file is removed.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0) {
                            if (filename.equals(currentFilename)) {
                                // Already the correct cache
                                return;
                            }
                            AudioCacheMap map = getCacheMap(filename);
                            // Acts only when a map for the loaded name is in the registry.
                            // Otherwise this broadcast changes nothing.
                            if (map != null) {
                                // other cache already loaded, merge and delete
                                map.deleteListener = fileDeleteCallback;
                                map.statusListener = statusListener;
                                if ((map != cache) && cache != null) {
                                    // Current entries are merged into the loaded map, which is
                                    // then adopted and registered under currentFilename. The
                                    // merged data therefore keeps the current name.
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                putCacheMap(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is removed in the background, and the
                                // result is not used.
                                final File file = getFileStreamPath(filename);
                                String filenameFull = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback fileDeleteCallback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(fileDeleteCallback);
                                    deleteTask.execute(filenameFull);
                                }
                                // Marks the name so mergeAndDeleteCache will not start another
                                // merge for it, then drops the old name from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamped so the next conditional save writes the merged map under
                                // the current name.
                                lastChangedTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load for a name that is no longer current is not adopted. For the
                        // current name, switchCache(filename, true) adopts the registered map and
                        // merges the in-memory entries into it unless they are the same map.
                        if (filename.equals(currentFilename)) {
                            // Repoint cache to use filename
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FILENAME");
                // Only the running load is reported as cancelled and cleared. Results for other
                // names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.vellelor.westlifefullalbum.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge just marks the name. For a normal running load, a
                // generic error is broadcast and the load slot is freed.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.vellelor.westlifefullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.vellelor.westlifefullalbum.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped silently. Only the running normal load
                // reports an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver results for savingFilename only. Each of the three outcomes clears the slot
     * and then starts any queued load. Only SAVED stamps lastSavedTime and rebroadcasts SAVED
     * under this service's action.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vellelor.westlifefullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped on success only, so a cancelled or failed save leaves
                    // hasChangedSinceSave true, and the next conditional save tries again.
                    lastSavedTime = System.currentTimeMillis();
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.SAVED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(responseIntent);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A queued load begins only after the save of savingFilename has ended,
                        // whatever its outcome.
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. Each action acts when the download was tagged with the current
     * cache's name or its key exists in the current map. CANCELLED and ERROR also accept keys that
     * are only pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename;

            String audioCacheFilename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast from the AUDIO_CACHE_FILENAME tag that download() adds.
            // After a cache switch, this is false for downloads started under the old cache.
            boolean isForCurrentAudioCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.vellelor.westlifefullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isForCurrentAudioCache || cache.containsItem(filename)) {
                        String destPath = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.TO_PATH");
                        // Marks the entry as DOWNLOADING and records the key as pending, so
                        // downloads that download() did not start still count when their result
                        // arrives.
                        cache.setState(filename, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(filename);
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.DOWNLOADING");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", filename);
                        responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.TO_PATH", destPath);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
            }

            // On success the entry is marked saved and DOWNLOADED, autoplay is sent if asked for,
            // the key leaves pending, DOWNLOADED is rebroadcast, and the counter drops for pending
            // or current-cache downloads.
            if ("com.vellelor.westlifefullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isForCurrentAudioCache || cache.containsItem(filename)) {
                        String destPath = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.TO_PATH");
                        cache.setSaved(filename, true);
                        cache.setState(filename, CacheItem.CacheState.DOWNLOADED);
                        boolean playDownloadedFile = intent.getBooleanExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                        if (playDownloadedFile) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // send() throws CanceledException when the PendingIntent is no
                                    // longer valid. Playback is then skipped, and the download
                                    // result still stands.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // pending intent was invalid
                                }
                            }
                        }

                        // Must be read before the key is removed below. Removing first would make
                        // this false for other-cache keys, and the counter would never drop.
                        boolean isPendingDownload = isForCurrentAudioCache || isPendingDownload(filename);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            // The set is reset to null when empty, which isPendingDownload treats
                            // as nothing pending.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(filename, destPath);
                        if (isPendingDownload) {
                            --activeDownloads;
                            // Clamped at zero. For example, a DOWNLOADED result counted when
                            // activeDownloads is already 0 takes it to -1, which is reset to 0 and
                            // still triggers the save and leaves the foreground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }

                    }
                    // A result tagged for another cache is forwarded to the updater, which records
                    // it in that cache file. When the key is also in the current map, both the
                    // current entry and the other cache are updated.
                    if (!isForCurrentAudioCache) {
                        String audioCacheFilenameFinal = audioCacheFilename;
                        String filenameFinal = filename;
                        String targetPathFinal = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.TO_PATH");

                        // All three values are needed to address the entry in the other cache. If
                        // any is missing or empty, the forward is skipped.
                        if (audioCacheFilenameFinal == null || audioCacheFilenameFinal.isEmpty() || filenameFinal == null || filenameFinal.isEmpty() || targetPathFinal == null || targetPathFinal.isEmpty()) {
                            return;
                        }

                        Intent updateIntent = new Intent("com.vellelor.westlifefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every download extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // before the updater-specific extras are set on top.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.vellelor.westlifefullalbum.extra.AUDIO_CACHE_FILENAME", audioCacheFilenameFinal);
                        updateIntent.putExtra("com.vellelor.westlifefullalbum.extra.KEY", filenameFinal);
                        updateIntent.putExtra("com.vellelor.westlifefullalbum.extra.PATH", targetPathFinal);
                        // Started as a foreground service, as startSave does with the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isForCurrentAudioCache || cache.containsItem(filename)) {
                        long downloadedBytes = intent.getLongExtra("com.vellelor.westlifefullalbum.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.vellelor.westlifefullalbum.extra.TOTAL_BYTES", 0);
                        String filenameShort = "";
                        // The notification shows only the last path segment, for example
                        // "/dir/song.mp3" gives "song.mp3". A backslash is tried only when no
                        // forward slash is found, and a path with neither is shown whole.
                        String filenameLong = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.TO_PATH");
                        if (filenameLong != null) {
                            filenameShort = filenameLong;
                            int lastSlash = filenameShort.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filenameShort.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                filenameShort = filenameShort.substring(lastSlash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameShort)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();

                        // Uses the same id passed to startForeground, so this updates the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    // Accepted even when the key is only pending, so a download for another cache
                    // still lowers the counter. The state is set only when the entry exists in the
                    // current map or the download is tagged for the current cache.
                    if (isForCurrentAudioCache || cache.containsItem(filename) || isPendingDownload(filename)) {
                        if (isForCurrentAudioCache || cache.containsItem(filename)) {
                            cache.setState(filename, CacheItem.CacheState.CANCELLED);
                        }
                        boolean isPendingDownload = isForCurrentAudioCache || isPendingDownload(filename);

                        if (isPendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(filename);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    // Same acceptance rule as CANCELLED. The entry is marked ERROR where it
                    // belongs to the current cache, then an ERROR broadcast follows.
                    if (isForCurrentAudioCache || cache.containsItem(filename) || isPendingDownload(filename)) {
                        if (isForCurrentAudioCache || cache.containsItem(filename)) {
                            cache.setState(filename, CacheItem.CacheState.ERROR);
                        }

                        String errorMessage = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE");
                        // When the downloader supplied a message, it is rebroadcast in the FILE
                        // extra. Otherwise the generic error without details is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.vellelor.westlifefullalbum.AudioCache.broadcast.ERROR");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra("com.vellelor.westlifefullalbum.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(responseIntent);
                        } else {
                            broadcastError();
                        }

                        boolean isPendingDownload = isForCurrentAudioCache || isPendingDownload(filename);
                        if (isPendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(filename);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that finished under a non-current cache. SAVED may
     * autoplay and always broadcasts DOWNLOADED. For pending keys, every outcome removes the key
     * and lowers the counter, with the same save and foreground stop at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vellelor.westlifefullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String destPath = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.PATH");
                    boolean playDownloadedFile = intent.getBooleanExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY", false);
                    if (playDownloadedFile) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                // pending intent was invalid
                            }
                        }
                    }

                    // Only keys still pending affect the counter. A key already removed by
                    // FileDownloaderReceiver is only reported again as DOWNLOADED.
                    boolean isPendingDownload = isPendingDownload(filename);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(filename, destPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(filename, destPath);
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    // A cancelled update only does bookkeeping. It sends no broadcast, and the
                    // entry in the other cache is left unrecorded.
                    boolean isPendingDownload = isPendingDownload(filename);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.vellelor.westlifefullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    // A failed update does the same bookkeeping as a cancelled one and sends no
                    // error broadcast.
                    boolean isPendingDownload = isPendingDownload(filename);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are recognized but start no work
     * beyond creating the service.
     */
    private static final String ACTION_START = "com.vellelor.westlifefullalbum.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.vellelor.westlifefullalbum.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.vellelor.westlifefullalbum.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.vellelor.westlifefullalbum.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.vellelor.westlifefullalbum.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.vellelor.westlifefullalbum.AudioCache.action.DELETE";
    private static final String EXTRA_FILENAME = "com.vellelor.westlifefullalbum.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.vellelor.westlifefullalbum.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.vellelor.westlifefullalbum.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.vellelor.westlifefullalbum.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.vellelor.westlifefullalbum.extra.AUTOPLAY_INTENT";

    /**
     * Public so callers of SAVE_CACHE can ask for a save only when something changed since the
     * last recorded save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.vellelor.westlifefullalbum.extra.ONLY_IF_CHANGED";
}
