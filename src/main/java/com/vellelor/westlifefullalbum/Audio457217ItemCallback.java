/*
 * Relays an HTML fetch for one audio item back to its owner, handing parsed metadata to
 * showTrackInfo for that item.
 */
package com.vellelor.westlifefullalbum;

final class Audio457217ItemCallback implements HtmlFetchTask.ItemCallback {
    private final Audio457217 owner;
    private final AudioItem item;

    Audio457217ItemCallback(Audio457217 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only codes -3 and -1 store the html in owner.lastHtml; any other code leaves the earlier
        // value alone.
        switch(code) {
		case -3:
		case -1:
			this.owner.lastHtml = html;
			break;
		default:
			break;
		}

    }
}
