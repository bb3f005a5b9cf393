/*
 * Passes a metadata lookup result to the owner's showTrackInfo together with the AudioItem. On
 * responses with code -3 or -1 it keeps the raw HTML in owner.lastHtml.
 */
package com.vellelor.westlifefullalbum;

final class Audio457226ItemCallback implements HtmlFetchTask.ItemCallback {

    final Audio457226 owner;

    final AudioItem item;

    Audio457226ItemCallback(Audio457226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata itemResult) {
        this.owner.showTrackInfo(this.item, itemResult);
    }

    @Override
    public final void onResponse(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastHtml = html;
        }
    }
}
