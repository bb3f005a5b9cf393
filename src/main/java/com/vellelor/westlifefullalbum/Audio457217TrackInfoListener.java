/*
 * Fills the owner's track-info fields from a lookup result and then shows dialog 2; title and
 * description always come from the item itself.
 */
package com.vellelor.westlifefullalbum;

final class Audio457217TrackInfoListener implements TrackInfoListener {
    private final Audio457217 owner;
    private final AudioItem item;

    Audio457217TrackInfoListener(Audio457217 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio457217.clearTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank rather than left
        // from an earlier item.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio457217.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        // Scrolling to the top comes after the fields are filled, just before the dialog opens.
        Audio457217.scrollTrackInfoToTop(this.owner);
        this.owner.showDialog(2);
    }
}
