/*
 * HtmlFetchTask callback that keeps some raw responses on the activity and passes the parsed
 * metadata and item to activity.showTrackInfo.
 */
package com.vellelor.westlifefullalbum;

final class TrackMetadataCallback implements HtmlFetchTask.ItemCallback {

    final Audio457223 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio457223 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResponse(String response, int code) {
        // only responses with code -3 or -1 are kept
        if (code != -3 && code != -1) {
            return;
        }
        // Each accepted response overwrites the earlier lastHtml, so only the latest one is kept.
        activity.lastHtml = response;
    }

    @Override
    public final void onResult(TrackMetadata trackmeta) {
        activity.showTrackInfo(item, trackmeta);
    }
}
