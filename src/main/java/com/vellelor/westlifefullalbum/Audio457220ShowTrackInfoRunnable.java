/*
 * Fills the owner's track-info fields from the item alone, with the item's title and description
 * and blank artist, album, year and shoutcast, then closes dialog 3 and opens dialog 2.
 */
package com.vellelor.westlifefullalbum;

final class Audio457220ShowTrackInfoRunnable implements Runnable {

	final Audio457220 owner;
	final AudioItem item;

	Audio457220ShowTrackInfoRunnable(Audio457220 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.scrollTrackInfoToTop();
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
