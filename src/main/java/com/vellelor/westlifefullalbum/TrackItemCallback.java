/*
 * Hands a fetched result to the owner's showTrackInfo for this item; a raw response with result
 * code -1 or -3 is kept in owner.lastBadHtml, and other codes are ignored.
 */
package com.vellelor.westlifefullalbum;

final class TrackItemCallback implements HtmlFetchTask.ItemCallback {

	final Audio457219 owner;
	final AudioItem item;

	TrackItemCallback(Audio457219 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResponse(final String responseBody, final int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastBadHtml = responseBody;
		}
	}

	@Override
	public final void onResult(final TrackMetadata itemResult) {
		owner.showTrackInfo(item, itemResult);
	}

}
