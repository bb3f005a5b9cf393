/*
 * Drives AudioCacheService against a local HTTP server and records, in order, the suffix of each
 * cache broadcast it sends. Robolectric does not run the IntentServices that the cache service
 * starts, so runNextService takes the next started one and calls its onHandleIntent on the test
 * thread. Tests call it once for each service they expect, which also pins the order the services
 * are started in. Commands go in through startCommand, and cache state is checked through the
 * service's getters or the static cache maps.
 */
package com.vellelor.westlifefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.vellelor.westlifefullalbum.extra.";
    private static final String BROADCAST = "com.vellelor.westlifefullalbum.AudioCache.broadcast.";
    /**
     * The song is 3000 zero bytes. Only its length is compared.
     */
    private static final byte[] SONG = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing the prefix makes the list read like "[DOWNLOADED, DELETED]".
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path starting with /song answers 200 with the 3000 bytes. Every other path
            // answers 404, and the -1 length sends no body.
            boolean found = exchange.getRequestURI().getPath().startsWith("/song");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(SONG);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        // The filter lists the default category, like the category SetRingtoneService adds to its
        // replies.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() runs here. Each test feeds its own commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so nothing may stay registered with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent("com.vellelor.westlifefullalbum.AudioCache.action." + action);
        intent.putExtra(EXTRA + extra, value);
        // Flags 0 and start id 1. Idling the main looper then delivers posted work and local
        // broadcasts before the test goes on.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part: runs the next service that was started, as its worker thread would. */
    @SuppressWarnings("unchecked")
    private Intent runNextService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The component names the IntentService class to build. An empty start queue fails here.
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(cls, intent).create().get();
        // onHandleIntent is protected, and getDeclaredMethod finds it only when the class itself
        // declares it, so the reflective call needs setAccessible.
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        String uri = base + "/song1.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        Intent download = runNextService();
        // The download intent's TO_PATH extra names where the file was written, so the byte count
        // checks the stored copy.
        File file = new File(download.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(SONG.length, Files.readAllBytes(file.toPath()).length);
        assertEquals("[DOWNLOADED]", broadcasts.toString());
        AudioCacheService service = controller.get();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(file.getPath(), service.getItemPath(uri));
        // A file already in the cache is not fetched again, and no download notification stays.
        command("DOWNLOAD", "FROM_URI", uri);
        // The second request finds the file downloaded and must leave no foreground download
        // notification.
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DELETE", "FROM_URI", uri);
        // Deletion is waited on by polling for the DELETED broadcast, for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).saved);
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
    }

    @Test
    public void aCancelWithNoExtrasStopsTheDownloader() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A CANCEL action with no extras must still make the downloader stop itself.
        downloader.onStartCommand(new Intent("com.vellelor.westlifefullalbum.FileDownloader.action.CANCEL"), 0, 1);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void aUrlThatAnswers404EndsInError() throws Exception {
        String uri = base + "/missing.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        runNextService();
        // A 404 answer must give exactly one ERROR broadcast and an ERROR state.
        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals(CacheItem.CacheState.ERROR, controller.get().getItem(uri).state);
    }

    @Test
    public void selectingACacheKeepsWhatWasDownloadedBeforeAnyCacheWasNamed() throws Exception {
        // The LocalBinder's serviceRef gives the running service, so its methods are called
        // directly, as a bound client would call them.
        AudioCacheService service = (AudioCacheService) ((LocalBinder) controller.get().onBind(new Intent())).serviceRef.get();
        String uri = base + "/song3.mp3";
        service.downloadItem(uri);
        runNextService();
        // The first cache is chosen only after the download has run, and the downloaded state must
        // survive the switch.
        service.selectCache("third_cache.dat");
        runNextService();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    }

    /** A download tagged with a cache that is no longer current is recorded by AudioCacheUpdater. */
    @Test
    public void aBoundCallerSelectsCachesAndTheirFilesKeepTheDownload() throws Exception {
        AudioCacheService service = (AudioCacheService) ((LocalBinder) controller.get().onBind(new Intent())).serviceRef.get();
        String uri = base + "/song2.mp3";
        service.selectCache("first_cache.dat");
        runNextService();
        service.downloadItem(uri);
        // The cache switches while the download is still queued, so the finished download belongs
        // to a cache that is no longer current.
        service.selectCache("second_cache.dat");
        assertEquals(FileDownloader.class.getName(), runNextService().getComponent().getClassName());
        assertEquals(AudioCacheSaver.class.getName(), runNextService().getComponent().getClassName());
        // The third service started is run without checking its class.
        runNextService();
        assertEquals(AudioCacheUpdater.class.getName(), runNextService().getComponent().getClassName());
        assertTrue(broadcasts.toString(), broadcasts.contains("DOWNLOADED"));
        // With no download left, the current cache is saved.
        assertEquals(AudioCacheSaver.class.getName(), runNextService().getComponent().getClassName());

        // Loading first_cache.dat back shows that the download was recorded in the cache current
        // when it began, and marked saved.
        command("LOAD_CACHE", "FILENAME", "first_cache.dat");
        assertEquals(AudioCacheLoader.class.getName(), runNextService().getComponent().getClassName());
        CacheItem item = AudioCacheService.getCacheMap("first_cache.dat").getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertTrue(new File(AudioCacheService.getCacheMap("first_cache.dat").getPath(uri)).exists());

        // Saving the second cache by command must write its file and send SAVED.
        command("SAVE_CACHE", "FILENAME", "second_cache.dat");
        runNextService();
        assertTrue(app.getFileStreamPath("second_cache.dat").exists());
        assertTrue(broadcasts.contains("SAVED"));
    }
}
