package com.vellelor.westlifefullalbum;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, "/7.html" on the stream's host, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failure calls onResponse with the stream's URL and a code, then onResult with the empty
 * metadata. Codes: -1 the page is no status page, -2 the server could not be reached (worth trying
 * again), -3 the server answered with an error status.
 */
final class HtmlFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

    interface ItemCallback {
        void onResult(TrackMetadata metadata);

        void onResponse(String url, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int HTTP_ERROR = -3;

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    HtmlFetchTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Kept for onPostExecute, which reports it with the error code.
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server sends the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Checked before reading because getInputStream throws for 400 and above, which
                // would be reported as UNREACHABLE instead of HTTP_ERROR.
                if (connection.getResponseCode() >= 400) {
                    errorCode = HTTP_ERROR;
                    return TrackMetadata.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = UNREACHABLE;
        } catch (RuntimeException e) {
            errorCode = NOT_A_STATUS_PAGE;
        }
        return TrackMetadata.empty();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A chunk is kept only while fewer than 65536 bytes are held, so at most 65535 + 4096
            // bytes are read.
            while ((n = input.read(buffer)) != -1 && bytes.size() < 65536) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** Throws a RuntimeException for a page that is not a status page. */
    private static TrackMetadata parse(String page) {
        // The limit of 7 keeps commas in the song title: "5,1,10,100,4,128,A, B" gives f[6] = "A,
        // B".
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        TrackMetadata metadata = new TrackMetadata(f[6]);
        metadata.currentListeners = Integer.parseInt(f[0].trim());
        metadata.status = Integer.parseInt(f[1].trim());
        metadata.peakListeners = Integer.parseInt(f[2].trim());
        metadata.maxListeners = Integer.parseInt(f[3].trim());
        metadata.uniqueListeners = Integer.parseInt(f[4].trim());
        metadata.bitrate = Integer.parseInt(f[5].trim());
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // errorCode stays 0 on success, so onResponse runs only on failure; onResult always runs.
        if (errorCode != 0) {
            callback.onResponse(url, errorCode);
        }
        callback.onResult(metadata);
    }
}
