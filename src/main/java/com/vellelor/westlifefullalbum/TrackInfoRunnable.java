/*
 * Runnable that removes dialog 3 and the loading state, then shows dialog 2 with only the item's
 * title and description, blanking artist, album, year and trackInfoShoutcast.
 */
package com.vellelor.westlifefullalbum;

final class TrackInfoRunnable implements Runnable {

    final Audio457222 outer;
    final AudioItem item;

    TrackInfoRunnable(final Audio457222 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideLoadingState();
        // Unlike in ShowTrackInfoListener, prepareTrackInfoState runs here before the fields are
        // filled.
        outer.prepareTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
