/*
 * Opens info dialog 2 for an item without any looked-up metadata. It dismisses dialog 3, clears
 * the pending task and item, fills only the title and description from the item, and blanks the
 * other fields.
 */
package com.vellelor.westlifefullalbum;

final class Audio457227ShowTrackInfoRunnable implements Runnable {
	final Audio457227 audio;
	final AudioItem item;

	Audio457227ShowTrackInfoRunnable(final Audio457227 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

  @Override
	public void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();

		audio.clearTrackInfoItem();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Text
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
