/*
 * Fills Audio457215's track-info fields from one lookup result for an AudioItem, then shows dialog
 * 2 after removing dialog 3.
 */
package com.vellelor.westlifefullalbum;

final class Audio457215TrackInfoListener implements TrackInfoListener {
	final Audio457215 audio;
	final AudioItem	audioItem;

	Audio457215TrackInfoListener(Audio457215 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with empty artist, album and year beside the
		// item's own title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		// Called after refreshTrackInfoView has drawn the new info.
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}
}
