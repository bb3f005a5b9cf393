/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and passes the
 * TrackInfo, or null on failure, to a TrackInfoListener on the main thread.
 */
package com.vellelor.westlifefullalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of a track from its uri, a URL or a file path. */
final class LocalTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoListener listener;

    LocalTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // HTTP and HTTPS URLs use the overload that takes a header map, here empty; any other
            // uri is taken as a file path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A bad source makes setDataSource throw a RuntimeException, which reaches the
            // listener as null.
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
