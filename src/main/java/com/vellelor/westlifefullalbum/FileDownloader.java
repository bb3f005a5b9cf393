/*
 * Downloads one URI per queued request to a local file on the IntentService worker thread, and
 * reports each stage through local broadcasts that copy the request's extras. onHandleIntent reads
 * the request, and downloadFile resolves the destination, holds a WiFi lock and passes the
 * transfer to FileFetcher with a ProgressReporter. A CANCEL action arrives in onStartCommand on
 * the main thread, which sets the volatile cancelled flag and the reporter's own flag; onDestroy
 * sets both too. After the transfer, the worker checks the service flag to choose between the
 * cancelled and downloaded broadcasts.
 */
package com.vellelor.westlifefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; they identify the download that a cancel request must match.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel request or by onDestroy; onHandleIntent checks it after
     * downloadFile returns, to report cancellation instead of completion.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    ProgressReporter progressReporter;

    /**
     * Turns FileFetcher callbacks into progress broadcasts for one download; its cancelled flag is
     * set from the main thread and returned from onProgress, so the fetcher is told of
     * cancellation.
     */
    private final class ProgressReporter implements FileFetcher.DownloadCallback {

        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressReporter(String uri, Intent intent) {
            fromUri = uri;
            sourceIntent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            // Returns true once cancelled, and from then on no progress broadcast is sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            int size = (int) (totalBytes * 0.05);
            // Example: a 100 MB file (104857600 bytes) gives 5242880, which is kept; a 10 MB file
            // gives 524288, which is raised to 2097152. Before setTotalBytes is called, totalBytes
            // is 0, so the size is 2097152.
            if (size < 2097152) {
                size = 2097152;
            }
            return size;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled, so the reporter stops broadcasting progress and
        // the worker skips the completion broadcast.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the file written, an existing file left in place, or null. Null comes back when an
     * argument is null or when the transfer throws IOException; in the second case an error has
     * already been broadcast.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {

        if (uri == null || toPath == null) {
            return null;
        }

        // Build the full file path
        File destFile = new File(toPath);
        // A directory destination takes its filename from the URI; a file path is used as given.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // Return previously downloaded file if it exists & overwrite==false
        if (! overwrite && destFile.exists()) {
            // Returns early, with no DOWNLOADING broadcast and no WiFi lock.
            return destFile;
        }

        // Acquire WiFi lock
        WifiManager wm = (WifiManager) FileDownloader.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (lock != null) {
            // The lock is not reference counted, so the single release in finally frees it. If
            // acquire fails, the failure is only logged and the download goes ahead without the
            // lock.
            lock.setReferenceCounted(false);
            try {
                lock.acquire();
            }
            catch (UnsupportedOperationException ex) {
                ex.printStackTrace();
            }
        }

        try {
            String absPath = destFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory("android.intent.category.DEFAULT");
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", uri);
            intent.putExtra("com.vellelor.westlifefullalbum.extra.TO_PATH", absPath);
            broadcastManager.sendBroadcast(intent);

            // Kept in a field so that onStartCommand and onDestroy can flag this download as
            // cancelled while FileFetcher runs.
            progressReporter = new ProgressReporter(uri, new Intent(sourceIntent));
            FileFetcher.download(uri, destFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(uri, ex.getMessage(), sourceIntent);
            // Null tells onHandleIntent not to send a completion broadcast.
            destFile = null;
        }
        finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        return destFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        currentUri = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.vellelor.westlifefullalbum.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.vellelor.westlifefullalbum.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are replaced unless the request sets OVERWRITE to false. A missing
        // TIMESTAMP becomes 0, which turns off the age check on cancel requests.
        boolean overwrite = intent.getBooleanExtra("com.vellelor.westlifefullalbum.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Check for cancellation
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        if (destFile != null) {
            broadcastComplete(currentUri, destFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.vellelor.westlifefullalbum.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.vellelor.westlifefullalbum.extra.FROM_URI");
                long ts = intent.getLongExtra("com.vellelor.westlifefullalbum.extra.TIMESTAMP", 0);
                boolean stop = true;
                // A cancel request older than the current download is ignored. With a current
                // timestamp of 2000, a request stamped 1000 leaves stop false, while a request
                // stamped 0 always passes this check.
                if (ts != 0 && timestamp != 0 && ts < timestamp) {
                    stop = false;
                }
                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // must equal the current one and must not be stale.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && stop)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called from onStartCommand on the main thread and from onHandleIntent on the worker thread,
     * so listeners may receive it twice for one download.
     */
    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", uri);
        intent.putExtra("com.vellelor.westlifefullalbum.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is whatever FileFetcher last passed to setTotalBytes, or 0 if it has not called
     * it.
     */
    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.PROGRESS");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", uri);
        intent.putExtra("com.vellelor.westlifefullalbum.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.vellelor.westlifefullalbum.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * toPath may name a file that already existed when overwrite was false, since downloadFile
     * returns such a file unchanged.
     */
    private void broadcastComplete(String uri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vellelor.westlifefullalbum.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.vellelor.westlifefullalbum.extra.FROM_URI", uri);
        intent.putExtra("com.vellelor.westlifefullalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

}
