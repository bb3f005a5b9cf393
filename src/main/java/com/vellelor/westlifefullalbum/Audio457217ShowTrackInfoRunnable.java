/*
 * Shows the track-info dialog for one item using only its title and description, after closing
 * dialog 3 and clearing the pending request.
 */
package com.vellelor.westlifefullalbum;

final class Audio457217ShowTrackInfoRunnable implements Runnable {
	private final Audio457217 owner;
	private final AudioItem item;

	Audio457217ShowTrackInfoRunnable(Audio457217 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio457217.clearTrackInfoRequest(this.owner);
		Audio457217.scrollTrackInfoToTop(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier item are not
		// shown with this one.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio457217.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
