/*
 * Runs SetRingtoneService on the test thread for one track and reads back what the system would
 * now play. setAs builds a one-item playlist of the given file and type and sends it with the
 * folder and ringtone type. It then calls onHandleIntent, idles the main looper so local
 * broadcasts arrive, and returns the short action names received. defaultSoundLength follows the
 * default URI for the type into the media store and counts the bytes there.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.vellelor.westlifefullalbum.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> setAs(int ringtoneType, String file, String trackType) {
        // Each call has its own list and receiver, unregistered at the end, so calls never see
        // each other's replies.
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping PREFIX turns
                // com.vellelor.westlifefullalbum.SetRingtoneService.RINGTONE_SET into
                // RINGTONE_SET.
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioItem item = new Playlist.PlaylistExpander("owner", "t").addTracks(new String[]{file},
                new String[]{"Tone"}, new String[]{""}, new String[]{trackType}).build().getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio457215/playlist_884254_495624_457215");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // Called without reflection, so onHandleIntent must be visible from this package. Running
        // it here finishes the copy before any assertion.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return replies;
    }

    /** The length of the default sound of the type, which must be in the media store. */
    private int defaultSoundLength(int ringtoneType) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType);
        // The URI text is the failure message, so a null or non-media-store default shows what was
        // set instead.
        assertTrue(String.valueOf(sound), sound != null && sound.toString().startsWith("content://media/"));
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // Reads at most 5000 bytes. When the buffer fills, read is asked for 0 bytes, returns
            // 0 and ends the loop. A longer sound would report 5000, so expected lengths must stay
            // below that.
            byte[] copy = new byte[5000];
            int length = 0;
            for (int n; (n = in.read(copy, length, copy.length - length)) > 0; ) {
                length += n;
            }
            return length;
        }
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefaultSound() throws Exception {
        assertEquals("[RINGTONE_SET]", setAs(RingtoneManager.TYPE_NOTIFICATION, "track02.wav", "asset").toString());
        // After the asset copy, the notification sound must be exactly 4844 bytes long.
        assertEquals(4844, defaultSoundLength(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void readsAUrlTrackFromItsServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            // Declares and sends 3000 zero bytes, so the alarm sound must come out at exactly 3000
            // bytes.
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
            assertEquals("[RINGTONE_SET]", setAs(RingtoneManager.TYPE_ALARM, url, "url").toString());
            assertEquals(3000, defaultSoundLength(RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingTrackEndsInError() {
        // A nonexistent asset must end with a single ERROR and no RINGTONE_SET.
        assertEquals("[ERROR]", setAs(RingtoneManager.TYPE_NOTIFICATION, "none.wav", "asset").toString());
    }
}
