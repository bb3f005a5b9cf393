package com.vellelor.westlifefullalbum;

/**
 * Shows the track info dialog for one item, using blanks when no info was found.
 */
final class Audio457220TrackInfoListener implements TrackInfoListener {

	final /* synthetic */ Audio457220 this$0;
	final /* synthetic */ AudioItem paramItem;

	Audio457220TrackInfoListener(Audio457220 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		paramItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed before dialog 2 opens, so both are never shown at once.
		this$0.removeDialog(3);
		this$0.toggleUi();
		this$0.trackInfoTitle = paramItem.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// Empty strings instead of null, so the dialog shows blanks and does not leave the
			// previous track's values.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = paramItem.description;
		this$0.toggleScootT();
		this$0.showingTrackInfo = true;
		this$0.updateDisplay();
		this$0.showDialog(2);
	}
}
