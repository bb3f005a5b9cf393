/*
 * Fills the owner's track-info fields from a lookup result and then opens dialog 2, after
 * dismissing dialog 3 and clearing the pending request. Title and description always come from the
 * item, and only artist, album and year come from the result.
 */
package com.vellelor.westlifefullalbum;

final class Audio457226TrackInfoListener implements TrackInfoListener {

    final Audio457226 owner;

    final AudioItem item;

    Audio457226TrackInfoListener(Audio457226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio457226.clearTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio457226.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio457226.scrollTrackInfoToTop(this.owner);
        this.owner.showDialog(2);
    }
}
