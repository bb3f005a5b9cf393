/*
 * Fills the owner's track-info fields from a lookup result and opens dialog 2. The title and
 * description always come from the item, and a null result leaves artist, album and year blank.
 * Here the scroll to the top comes after the fields are set, while the runnable without a lookup
 * scrolls first.
 */
package com.vellelor.westlifefullalbum;

final class Audio457220TrackInfoListener implements TrackInfoListener {

	final Audio457220 owner;
	final AudioItem item;

	Audio457220TrackInfoListener(Audio457220 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.scrollTrackInfoToTop();
		owner.showDialog(2);
	}
}
