/*
 * Opens track-info dialog 2 using only the item's own title and description. It first dismisses
 * dialog 3, clears the pending request and scrolls to the top.
 */
package com.vellelor.westlifefullalbum;

final class Audio457226ShowTrackInfoRunnable implements Runnable {

    final Audio457226 owner;

    final AudioItem item;

    Audio457226ShowTrackInfoRunnable(Audio457226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio457226.clearTrackInfoRequest(this.owner);
        Audio457226.scrollTrackInfoToTop(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // The artist, album, year and shoutcast fields are blanked so that values from an earlier
        // track do not linger.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio457226.resetTrackInfoScroll(this.owner);
        // Set before showDialog so the owner knows the dialog now shows track info.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
