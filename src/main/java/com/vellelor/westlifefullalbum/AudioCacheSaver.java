package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file, in the
 * foreground, then answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.vellelor.westlifefullalbum.extra.FILENAME";
    /**
     * Differs from AudioService's notification id 1, so the two foreground notifications stay
     * separate.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a started cache helper in the foreground, on AudioCacheService's channel. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes to the foreground before writing, so it keeps running while the file is
        // written.
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under this name. The reply is then ERROR and the file is
        // not touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Receivers match on the SAVED or ERROR suffix and learn which file from the FILENAME
        // extra.
        Intent reply = new Intent("com.vellelor.westlifefullalbum.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true also removes the notification.
        stopForeground(true);
    }
}
