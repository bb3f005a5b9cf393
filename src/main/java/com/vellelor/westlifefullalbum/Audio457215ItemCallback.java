/*
 * Passes one AudioItem's HtmlFetchTask results to Audio457215: metadata is shown, and the HTML
 * from error codes -1 and -3 is kept as lastBadHtml.
 */
package com.vellelor.westlifefullalbum;

final class Audio457215ItemCallback implements HtmlFetchTask.ItemCallback {
	final Audio457215 audio;
	final AudioItem	item;

	Audio457215ItemCallback(Audio457215 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onResponse(String html, int errCode) {
		switch (errCode) {
		case -1:
		case -3:
			audio.lastBadHtml = html;
			break;

		case 0:
		default:
			break;
		}
	}
}
