package com.vellelor.westlifefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.vellelor.westlifefullalbum.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> setAsNotification(String file) {
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioItem item = new Playlist.PlaylistExpander("owner", "t").addTracks(new String[]{file},
                new String[]{"Tone"}, new String[]{""}, new String[]{"asset"}).build().getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio457215/playlist_884254_495624_457215");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return replies;
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefaultSound() throws Exception {
        assertEquals("[RINGTONE_SET]", setAsNotification("track02.wav").toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(String.valueOf(sound), sound != null && sound.toString().startsWith("content://media/"));
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            byte[] copy = new byte[5000];
            int length = 0;
            for (int n; (n = in.read(copy, length, copy.length - length)) > 0; ) {
                length += n;
            }
            assertEquals(4844, length);
        }
    }

    @Test
    public void aMissingTrackEndsInError() {
        assertEquals("[ERROR]", setAsNotification("none.wav").toString());
    }
}
