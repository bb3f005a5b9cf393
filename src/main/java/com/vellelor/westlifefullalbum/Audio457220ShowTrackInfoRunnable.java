package com.vellelor.westlifefullalbum;

/**
 * Fallback that opens the track info dialog with only the item's own title and description.
 */
final class Audio457220ShowTrackInfoRunnable implements Runnable {

	final /* synthetic */ Audio457220 this$0;
	final /* synthetic */ AudioItem paramItem;

	Audio457220ShowTrackInfoRunnable(Audio457220 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		paramItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.toggleUi();
		// Unlike the listener path, the display is refreshed before the fields are filled in.
		this$0.updateDisplay();
		this$0.trackInfoTitle = paramItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = paramItem.description;
		this$0.toggleScootT();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
