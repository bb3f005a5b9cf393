/*
 * Fills the owner's track-info fields from the AudioItem alone, without looking up any extra
 * metadata, and then opens dialog 2.
 */
package com.vellelor.westlifefullalbum;

final class Audio457225ShowTrackInfoRunnable implements Runnable {
    final Audio457225 owner;
    final AudioItem item;

    Audio457225ShowTrackInfoRunnable(final Audio457225 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio457225.clearTrackInfoRequest(this.owner);
        Audio457225.scrollTrackInfoToTop(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast have no source in the item, so they are blanked to
        // keep an earlier track's values from showing.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio457225.resetTrackInfoScroll(this.owner);
        // The flag is set before showDialog(2), so it already holds while the dialog is being
        // built.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
