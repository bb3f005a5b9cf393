/*
 * Passes fetched track metadata for one audio item to its owner, and keeps the response HTML on
 * the owner when the error code is -3 or -1.
 */
package com.vellelor.westlifefullalbum;

final class Audio457220ItemCallback implements HtmlFetchTask.ItemCallback {

	final Audio457220 owner;
	final AudioItem item;

	Audio457220ItemCallback(Audio457220 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onResponse(String html, int errCode) {
		if (errCode == -3 || errCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
