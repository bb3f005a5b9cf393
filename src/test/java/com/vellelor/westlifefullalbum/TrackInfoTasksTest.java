/*
 * Tests that the background tasks report what they read. The asset reader gets fake tags through
 * the shadow media retriever, and the HTML fetcher is pointed at local HTTP servers. All callbacks
 * append to one shared list, so assertions read results by position in firing order.
 */
package com.vellelor.westlifefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final List<Object> results = new ArrayList<>();

    /**
     * get() only waits for the background work. The result callback is posted to the main looper,
     * which Robolectric keeps paused, so idling it delivers the results before the assertions run.
     */
    private <P, R> void run(AsyncTask<P, Void, R> task, P[] params) throws Exception {
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetReaderGivesTheTrackTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio457215/playlist_884254_495624_457215/track01.wav");
        // The shadow retriever looks tags up by data source, so this one uses the same descriptor,
        // offset and length the task is expected to pass to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        run(new AssetInfoTask(info -> results.add(info)), new AssetFileDescriptor[]{afd});

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("2001", info.year);
    }

    private HtmlFetchTask.ItemCallback recorder() {
        return new HtmlFetchTask.ItemCallback() {
            @Override
            public void onResult(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onResponse(String url, int code) {
                results.add(url + " " + code);
            }
        };
    }

    private HttpServer serve(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /7.html get this page and other paths answer 404. URLs ending in
        // /;stream.mp3 or / therefore reach the page only if the task requests /7.html on that
        // host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void streamFetchParsesTheStatusPage() throws Exception {
        // Expected split, per the assertions below: 5 current listeners, status 1, peak 9, max
        // 100, unique 4, bitrate 128. Everything after the sixth comma, its own comma included, is
        // the title.
        HttpServer server = serve(200, "<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>");
        try {
            run(new HtmlFetchTask(recorder()), new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"});
        } finally {
            server.stop(0);
        }
        assertEquals(1, results.size());
        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.currentListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void unusablePagesAndServersGiveTheErrorCodes() throws Exception {
        HttpServer notStatus = serve(200, "<html><body>Welcome</body></html>");
        HttpServer missing = serve(404, "gone");
        String notStatusUrl = "http://127.0.0.1:" + notStatus.getAddress().getPort() + "/";
        String missingUrl = "http://127.0.0.1:" + missing.getAddress().getPort() + "/";
        try {
            run(new HtmlFetchTask(recorder()), new String[]{notStatusUrl});
            run(new HtmlFetchTask(recorder()), new String[]{missingUrl});
        } finally {
            notStatus.stop(0);
            missing.stop(0);
        }
        // Both servers are stopped by now, so this run meets a failed connection.
        run(new HtmlFetchTask(recorder()), new String[]{notStatusUrl});

        // Expected order: the non-status page gives -1 and then the shared empty metadata, the 404
        // gives -3, and the stopped server gives -2 and then empty metadata. Index 3 is not
        // checked.
        assertEquals(notStatusUrl + " -1", results.get(0));
        assertSame(TrackMetadata.empty(), results.get(1));
        assertEquals(missingUrl + " -3", results.get(2));
        assertEquals(notStatusUrl + " -2", results.get(4));
        assertSame(TrackMetadata.empty(), results.get(5));
    }
}
