/*
 * Receives a looked-up TrackInfo and shows it: removes dialog 3, fills the owner's fields with the
 * item's title and description plus the artist, album and year from the info, then opens dialog 2.
 */
package com.vellelor.westlifefullalbum;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Audio457219 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio457219 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}

}
