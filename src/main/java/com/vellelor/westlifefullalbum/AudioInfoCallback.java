package com.vellelor.westlifefullalbum;

/**
 * Callback available to callers making requests on track info.
 * Sets the owner's fields for showing the current track info.
 */
final class AudioInfoCallback implements TrackInfoListener {

AudioInfoCallback(final Audio457218 owner, final AudioItem item) {
  this.owner = owner;
  this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
  // Dialog 3 is removed and dialog 2 shown, so the loading dialog gives way to the info dialog.
  owner.removeDialog(3);
  owner.clearTrackInfoTask();
  owner.trackInfoTitle = item.title;
  // A null trackInfo still shows a dialog with the item's own title and description, with the
  // other fields blank.
  if (trackInfo != null) {
    owner.trackInfoArtist = trackInfo.artist;
    owner.trackInfoAlbum = trackInfo.album;
    owner.trackInfoYear = trackInfo.year;
  } else {
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
  }
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  // The text is built after every field is set, so nothing from a previous track is shown.
  owner.resetTrackInfoScroll();
  owner.showingTrackInfo = true;
  owner.clearTrackInfoItem();
  owner.showDialog(2);
}

private final Audio457218 owner;
private final AudioItem item;

} // class AudioInfoCallback
