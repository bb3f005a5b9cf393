/*
 * Passes the results of an HtmlFetchTask for one AudioItem to Audio457227. Metadata is shown as
 * track info, and the HTML of a response with code -1 or -3 is stored in lastBadHtml.
 */
package com.vellelor.westlifefullalbum;

final class Audio457227ItemCallback implements HtmlFetchTask.ItemCallback {
	final Audio457227 audio;
	final AudioItem item;

	Audio457227ItemCallback(final Audio457227 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
  public void onResult(TrackMetadata r) {
		audio.showTrackInfo(item, r);
	}

	@Override
  public void onResponse(String html, int code) {
    if (code == -3 || code == -1) {
    	audio.lastBadHtml = html;
    }
  }
}
