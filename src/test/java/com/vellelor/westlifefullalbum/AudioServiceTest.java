/*
 * Runs AudioService with Robolectric's ShadowMediaPlayer, where every source lasts 1000 ms and
 * prepares at once. A local receiver records each state broadcast by name, or an error as "ERROR"
 * plus its message. Every test starts from a three-track playlist: two assets at indexes 0 and 1,
 * and a URL at index 2. Commands go through startCommand with a track index and then idle the main
 * looper, so the assertions see the broadcasts. Playback time is advanced with idleFor to drive
 * track ends.
 */
package com.vellelor.westlifefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.vellelor.westlifefullalbum.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so each play goes
        // straight from Preparing to Playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.vellelor.westlifefullalbum.broadcast.STATE_CHANGED");
        filter.addAction("com.vellelor.westlifefullalbum.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // State broadcasts carry STATE; an error has none, so it is recorded with its
                // message instead.
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The owner id "owner" is what a play request for another PLAYLIST_ID is compared against
        // in playForAnotherPlaylistLoadsItFirst.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "t");
        expander.path = "Audio457215/playlist_884254_495624_457215";
        // The four arrays run in parallel by index: paths, titles, blank third values, and the
        // source kinds "asset" or "url".
        service.setPlaylist(expander.addTracks(new String[]{"track01.wav", "track02.wav", "http://localhost/x.mp3"},
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "url"}).build());
    }

    @After
    public void tearDown() {
        // The media info provider and any added exceptions are static, so they are reset before
        // the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetTrackThenPausesResumesAndStops() {
        command(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing]", events.toString());
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.hasTrack());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        command(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("[Preparing, Playing, Paused, Playing]", events.toString());

        command(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // -1 is what getCurrentPosition reports once playback is stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndAdvancesByTheRepeatMode() {
        // Track 2 is the last one. After 1500 ms its 1000 ms have ended, and with the default
        // repeat mode playback stops.
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 1 plays track 1 again, so the index stays 1.
        command(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, each 1000 ms end moves one track on: 1 to 2, then 2 wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Next from index 0 gives "Two", and previous then returns to "One".
        command(service.getNextAction(), 0);
        assertEquals("Two", service.getCurrentItem().title);
        command(service.getPreviousAction(), 0);
        assertEquals("One", service.getCurrentItem().title);
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "other");
        intent.putExtra(EXTRA + "TITLE", "Waiting");
        // The service must start this pending intent for the missing playlist and show TITLE as
        // its text while it waits.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        controller.withIntent(intent).startCommand(0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Waiting", service.getNowPlayingText());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("other", "t");
        expander.path = "Audio457215/playlist_884254_495624_457215";
        // The static callback hands over the loaded "other" playlist, and the service then plays
        // the requested index 1, "Two".
        AudioService.onPlaylistLoaded(expander.addTracks(new String[]{"track01.wav", "track02.wav"},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void aSourceThatFailsEndsInTheErrorBroadcast() {
        // setDataSource on the URL track throws this IOException, which must stop playback and end
        // in the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/x.mp3"), new IOException("no route"));
        command(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("ERROR"));
    }
}
