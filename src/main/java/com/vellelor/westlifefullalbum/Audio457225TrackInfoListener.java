/*
 * Receives a track-info lookup result and copies it into the owner's fields, then opens dialog 2.
 * Title and description always come from the AudioItem given at construction, while artist, album
 * and year come from the lookup result.
 */
package com.vellelor.westlifefullalbum;

final class Audio457225TrackInfoListener implements TrackInfoListener {
    final Audio457225 owner;
    final AudioItem item;

    Audio457225TrackInfoListener(final Audio457225 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio457225.clearTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result is handled as a lookup that found nothing: the three lookup fields become
        // empty strings instead of null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio457225.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        // The scroll reset and the jump to the top both run after the fields are filled, so the
        // view starts at the top of the new text.
        Audio457225.scrollTrackInfoToTop(this.owner);
        this.owner.showDialog(2);
    }
}
