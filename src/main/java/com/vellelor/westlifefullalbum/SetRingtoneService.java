/*
 * Runs each request on the IntentService worker thread: it reads the track, ringtone type and
 * optional asset folder from the intent, streams the audio into a new media-store entry, and makes
 * that entry the default sound for the type. One local broadcast answers every request. It carries
 * RINGTONE_SET on success, or ERROR with the exception text when any step throws an IOException or
 * RuntimeException.
 */
package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a bundled track, or a track read from its URL, to external storage, adds it to the
 * media store and makes it the default ringtone, notification sound or alarm. Answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.vellelor.westlifefullalbum.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // The folder applies only to assets: "Audio457215" and "track01.wav" give
            // "Audio457215/track01.wav". A URL track opens item.uri directly, and a missing item
            // throws here and ends in the ERROR reply.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // Alarm and notification get their own public folders; every other type value, known
            // or not, lands in the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = new File(item.uri).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true, matching the type that RingtoneManager is
            // given at the end.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream()) {
                // From Android 10 the media store places the file itself; before, the file is
                // written to the public folder and then registered.
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        copy(in, resolver.openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            }
            // A null from either branch means nothing was registered, so it is turned into an
            // IOException and reported as ERROR rather than set as the default.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // The success reply is replaced, so each request sends a single broadcast.
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE", e.toString());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Closes only the output stream; the caller's try closes the input. Data moves in 8 KB chunks
     * until read returns -1.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }
}
