package com.vellelor.westlifefullalbum;

/**
 * Shows dialog 2 with only the item's own title and description, with the other fields left blank.
 */
final class Audio457215ShowTrackInfoRunnable implements Runnable {
	final Audio457215 audio457215;
	final AudioItem	audioItem;

	Audio457215ShowTrackInfoRunnable(Audio457215 trackInfoTask, AudioItem baseActivity1) {
		audio457215 = trackInfoTask;
		audioItem = baseActivity1;
	}

	@Override
	public final void run() {
		audio457215.removeDialog(3);
		audio457215.clearTrackInfo();
		// Here the controls are set before the view is built, the reverse of the order in
		// Audio457215TrackInfoListener.
		audio457215.setTrackInfoControls();
		audio457215.trackInfoTitle = audioItem.title;
		audio457215.trackInfoArtist = "";
		audio457215.trackInfoAlbum = "";
		audio457215.trackInfoYear = "";
		audio457215.trackInfoShoutcast = "";
		audio457215.trackInfoDescription = audioItem.description;
		audio457215.createTrackInfoView();
		audio457215.showingTrackInfo = true;
		audio457215.showDialog(2);
	}
}
