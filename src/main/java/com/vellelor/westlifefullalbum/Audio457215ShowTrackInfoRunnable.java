package com.vellelor.westlifefullalbum;

/**
 * Shows dialog 2 with only the item's own title and description, with the other fields left blank.
 */
final class Audio457215ShowTrackInfoRunnable implements Runnable {
	final Audio457215 audio;
	final AudioItem	audioItem;

	Audio457215ShowTrackInfoRunnable(Audio457215 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		// Here the scroll is reset before the info is drawn, the reverse of the order in
		// Audio457215TrackInfoListener.
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
