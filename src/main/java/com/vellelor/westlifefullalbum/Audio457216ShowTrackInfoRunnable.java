/*
 * Shows the track info dialog using only the AudioItem's own title and description. Before that it
 * removes dialog 3, clears earlier info, hides progress and sets artist, album, year and shoutcast
 * to empty strings. showingTrackInfo is set before showDialog(2).
 */
package com.vellelor.westlifefullalbum;

    final class Audio457216ShowTrackInfoRunnable implements Runnable {
        final Audio457216 owner;
        final AudioItem trackItem;

        Audio457216ShowTrackInfoRunnable(Audio457216 owner, AudioItem trackItem) {
            this.owner = owner;
            this.trackItem = trackItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Audio457216.clearTrackInfo(owner);
            Audio457216.hideProgress(owner);
            owner.trackInfoTitle = trackItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = trackItem.description;
            Audio457216.refreshTrackInfoViews(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
