/*
 * Applies looked-up TrackInfo for one item to Audio457227: the title and description come from the
 * item, and the artist, album and year come from trackInfo. The fields are filled before dialog 2
 * is shown.
 */
package com.vellelor.westlifefullalbum;

final class Audio457227TrackInfoListener implements TrackInfoListener {
	final Audio457227 audio;
	final AudioItem item;

	Audio457227TrackInfoListener(final Audio457227 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

  @Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 and clears the finished task before showing the info dialog 2.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();

		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year left blank.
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
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The item is cleared only after its title and description have been copied.
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
