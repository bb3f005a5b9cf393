/*
 * Shows the track-info dialog using only the item's title and description: it clears the owner's
 * pending task and item, blanks artist, album, year and shoutcast, resets the scroll, then
 * replaces dialog 3 with dialog 2.
 */
package com.vellelor.westlifefullalbum;

final class ShowTrackInfoTask implements Runnable {

	final Audio457219 owner;
	final AudioItem item;

	ShowTrackInfoTask(final Audio457219 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
