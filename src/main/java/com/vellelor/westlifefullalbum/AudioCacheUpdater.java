package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one, and saves that cache's file.
 * Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.vellelor.westlifefullalbum.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String cacheFilename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
            if (map == null) {
                try {
                    // A cache with no registered map is read from its file. A missing file starts
                    // an empty map; other read errors answer ERROR.
                    map = AudioCacheMap.read(this, cacheFilename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // saved is set before setState, so a status listener notified there already sees the
            // entry as kept.
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Entries hold only the name within the cache folder, not the full path.
            map.setPath(key, new File(path).getName());
            map.write(this, cacheFilename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.vellelor.westlifefullalbum.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so the sender can tell which key it
        // answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
