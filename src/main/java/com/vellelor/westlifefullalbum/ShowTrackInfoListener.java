/*
 * Callback that, once track info arrives, removes dialog 3 and the loading state, then fills the
 * outer activity's track-info fields and shows dialog 2. The item supplies the title and
 * description, trackInfo supplies artist, album and year, and trackInfoShoutcast is always
 * blanked.
 */
package com.vellelor.westlifefullalbum;

final class ShowTrackInfoListener implements TrackInfoListener {

    final Audio457222 outer;
    final AudioItem item;

    ShowTrackInfoListener(final Audio457222 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideLoadingState();
        // track info
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoState();
        outer.showDialog(2);
    }
}
