/*
 * Streams an HTTP response body into a local file in chunks. A DownloadCallback supplies the
 * buffer size, receives the announced length and the running byte count, and decides after each
 * chunk whether to stop. The status and content type are checked before the file is opened, and
 * the finally block disconnects the connection however the method exits.
 */
package com.vellelor.westlifefullalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP, reporting progress and stopping when told to. */
class FileFetcher {

    interface DownloadCallback {
        /** @return true to cancel the download */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private FileFetcher() {
    }

    /**
     * Fails with an IOException on an HTTP error status or a content type in
     * unacceptableMimeTypes. A cancelled download returns normally and leaves no file.
     */
    static void download(String uri, File destFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a
            // missing header gives null.
            String mimeType = type != null ? type.split(";")[0].trim() : null;
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLengthLong gives -1 when the server sends no length, so the callback must
            // accept -1.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int n;
                // The cancel flag is checked before the next read, so the chunk whose progress
                // call asked to cancel has already been written.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    cancelled = callback.onProgress(total);
                }
            } catch (IOException e) {
                // A failed read or write removes the partial file before the exception is
                // rethrown.
                destFile.delete();
                throw e;
            }
            if (cancelled) {
                destFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
