/*
 * Drives each per-album playlist manager service by hand. manager(album) finds the class by name,
 * registers a local receiver that records the last segment of each broadcast action, and creates
 * the service. handle calls onHandleIntent and idles the main looper, so the broadcasts arrive
 * before the assertions. Each test sends LOAD, EXPAND or CANCEL intents named with the album's
 * prefix. It checks the recorded broadcasts and the STATUS string the manager leaves in its shared
 * preferences.
 */
package com.vellelor.westlifefullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Suffixes appended to a fixed class-name stem; each must name an existing manager class, or
     * Class.forName throws.
     */
    private static final String[] ALBUMS = {"14", "15", "16", "17", "18", "19", "20", "22", "23", "25", "26", "27"};
    /**
     * Extra keys share one prefix for all albums, unlike actions, which carry the album's own
     * prefix.
     */
    private static final String EXTRA = "com.vellelor.westlifefullalbum.PlaylistManager.extra.";
    private static final String FOLDER = "Audio457215/playlist_884254_495624_457215";
    /**
     * A max age of one day makes a file saved moments earlier count as FRESH.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receivers for earlier albums stay registered but match other actions, so clearing this list
     * is enough between albums.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private static String prefix(String album) {
        // For album "15" this gives com.vellelor.westlifefullalbum.Audio457215.PlaylistManager. —
        // with the trailing dot.
        return "com.vellelor.westlifefullalbum.Audio4572" + album + ".PlaylistManager.";
    }

    private IntentService manager(String album) throws Exception {
        Class<?> cls = Class.forName("com.vellelor.westlifefullalbum.Audio4572" + album + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(album) + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so a broadcast ending in
                // .broadcast.PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // create() runs onCreate without delivering an intent, so nothing is handled until handle
        // is called.
        return (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
    }

    private void handle(IntentService manager, Intent intent) throws Exception {
        // Reflection reaches the protected onHandleIntent and runs it on the test thread instead
        // of IntentService's worker. Idling afterwards delivers the broadcasts
        // LocalBroadcastManager posted to the main looper.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent load(String album, String filename, long maxAge) {
        Intent intent = new Intent(prefix(album) + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private String status(String album) {
        // The preferences name is the prefix without its trailing dot, for album 15
        // com.vellelor.westlifefullalbum.Audio457215.PlaylistManager. Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(prefix(album).substring(0, prefix(album).length() - 1), 0).getString("STATUS", null);
    }

    /**
     * Invokes the first declared method of that name, whatever its parameters, with a null target,
     * so the method must be static. Throws NoSuchMethodException when no method matches.
     */
    private static Object currentPlaylist(Class<?> cls, String method, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** EXPAND from the arrays, then SAVE; LOAD reads it back, through every manager. */
    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (String album : ALBUMS) {
            broadcasts.clear();
            IntentService manager = manager(album);
            // A context-built expander with the shared folder and the album's owner class becomes
            // the manager's current playlist before EXPAND runs.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.path = FOLDER;
            expander.ownerClassName = "com.vellelor.westlifefullalbum.Audio4572" + album;
            currentPlaylist(manager.getClass(), "setCurrentPlaylist", expander.build());
            String file = "Audio4572" + album + "_playlist.json";

            Intent expand = new Intent(prefix(album) + "action.EXPAND");
            // Every album reuses the same four resource arrays, so the size check of 2 below holds
            // for all of them.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio457215_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio457215_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio457215_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio457215_track_types);
            expand.putExtra(EXTRA + "FILENAME", file);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(manager, expand);
            // SAVE_AFTER_EXPANDING makes one intent send two broadcasts, in this order.
            assertEquals(album, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
            assertEquals(album, "SAVED", status(album));

            // The (Object) cast passes one null argument rather than a null varargs array. A null
            // array would call the one-parameter setter with no arguments and make invoke throw.
            // Clearing the playlist makes the checks below read what came from the file.
            currentPlaylist(manager.getClass(), "setCurrentPlaylist", (Object) null);
            handle(manager, load(album, file, ONE_DAY));
            assertEquals(album, "FRESH", status(album));
            Playlist loaded = (Playlist) currentPlaylist(manager.getClass(), "getCurrentPlaylist");
            assertEquals(album, 2, loaded.size());
            assertEquals(album, FOLDER, loaded.folder);
            assertEquals(album, "Album 1, track 2", loaded.getItem(1).title);
            // Index 2, because the two broadcasts from EXPAND are still in the list.
            assertEquals(album, "PLAYLIST_LOADED", broadcasts.get(2));
        }
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        IntentService manager = manager("15");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "t");
        new Playlist.PlaylistLoader(expander.build()).save(app, "old.json");
        // The 20 ms pause makes the file older than the 5 ms max age used next, so the load ends
        // STALE.
        Thread.sleep(20);

        handle(manager, load("15", "old.json", 5));
        assertEquals("STALE", status("15"));
        handle(manager, load("15", "none.json", ONE_DAY));
        assertEquals("NOT_FOUND", status("15"));
        // Stale and missing both send PLAYLIST_NOT_LOADED; only STATUS tells them apart.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }

    @Test
    public void everyManagerEndsTheLoadOfAFileThatIsNoPlaylistWithAnError() throws Exception {
        // One unparsable file in the app's files folder serves every album's manager.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String album : ALBUMS) {
            broadcasts.clear();
            // Even with max age 0, the expected outcome is the parse failure, ERROR_LOADING,
            // rather than STALE.
            handle(manager(album), load(album, "bad.json", 0));
            assertEquals(album, "ERROR_LOADING", status(album));
            assertEquals(album, "[PLAYLIST_NOT_LOADED]", broadcasts.toString());
        }
    }

    @Test
    public void aCancelledLoadIsReportedAsCancelled() throws Exception {
        IntentService manager = manager("15");
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("owner", "t").build()).save(app, "p.json");
        // CANCEL reaches the service through onStartCommand before the LOAD is handled. The LOAD
        // must then end as CANCELLED_LOADING with a single ERROR broadcast and no
        // PLAYLIST_NOT_LOADED.
        manager.onStartCommand(new Intent(prefix("15") + "action.CANCEL"), 0, 1);

        handle(manager, load("15", "p.json", 0));
        assertEquals("CANCELLED_LOADING", status("15"));
        assertEquals("[ERROR]", broadcasts.toString());
    }
}
