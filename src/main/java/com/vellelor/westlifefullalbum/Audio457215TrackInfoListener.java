package com.vellelor.westlifefullalbum;

/**
 * Fills the track info fields from a lookup and shows dialog 2 in place of dialog 3.
 */
final class Audio457215TrackInfoListener implements TrackInfoListener {
	final Audio457215 audio457215;
	final AudioItem	audioItem;

	Audio457215TrackInfoListener(Audio457215 trackInfoTask, AudioItem baseActivity) {
		audio457215 = trackInfoTask;
		audioItem = baseActivity;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio457215.removeDialog(3);
		audio457215.clearTrackInfo();
		// The title and description always come from the item; only artist, album and year come
		// from the lookup.
		audio457215.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			audio457215.trackInfoArtist = trackInfo.artist;
			audio457215.trackInfoAlbum = trackInfo.album;
			audio457215.trackInfoYear = trackInfo.year;
		} else {
			// A null lookup result leaves empty strings so the view shows blanks rather than
			// values from an earlier track.
			audio457215.trackInfoArtist = "";
			audio457215.trackInfoAlbum = "";
			audio457215.trackInfoYear = "";
		}
		audio457215.trackInfoShoutcast = "";
		audio457215.trackInfoDescription = audioItem.description;

		audio457215.createTrackInfoView();
		audio457215.showingTrackInfo = true;
		// Called after createTrackInfoView so the controls act on the new view.
		audio457215.setTrackInfoControls();
		audio457215.showDialog(2);
	}
}
