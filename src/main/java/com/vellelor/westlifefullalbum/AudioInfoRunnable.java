package com.vellelor.westlifefullalbum;

/**
 * {@link Runnable} for showing the current track info with only the
 * item's own title and description.
 */
final class AudioInfoRunnable implements Runnable {

AudioInfoRunnable(final Audio457218 owner, final AudioItem item) {
  this.owner = owner;
  this.item = item;
}

@Override
public final void run() {
  // This shows the same dialog as AudioInfoCallback with no lookup result: only the item's title
  // and description are filled in.
  owner.removeDialog(3);
  owner.clearTrackInfoTask();
  owner.clearTrackInfoItem();
  owner.trackInfoTitle = item.title;
  owner.trackInfoArtist = "";
  owner.trackInfoAlbum = "";
  owner.trackInfoYear = "";
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  owner.resetTrackInfoScroll();
  owner.showingTrackInfo = true;
  owner.showDialog(2);
}

private final Audio457218 owner;
private final AudioItem item;

} // class AudioInfoRunnable
