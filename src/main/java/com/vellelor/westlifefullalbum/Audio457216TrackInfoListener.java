/*
 * Fills the owner's track info fields from a TrackInfo result and shows dialog 2. Title and
 * description always come from the AudioItem. Artist, album and year come from the result, or
 * become empty strings when it is null, and shoutcast is always empty. Progress is hidden only
 * after the views are refreshed, whereas ShowTrackInfoRunnable hides it first.
 */
package com.vellelor.westlifefullalbum;

    final class Audio457216TrackInfoListener implements TrackInfoListener {
        final Audio457216 owner;
        final AudioItem trackItem;

        Audio457216TrackInfoListener(Audio457216 owner, AudioItem trackItem) {
            this.owner = owner;
            this.trackItem = trackItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            owner.removeDialog(3);
            Audio457216.clearTrackInfo(owner);
            owner.trackInfoTitle = trackItem.title;
            if(trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = trackItem.description;
            Audio457216.refreshTrackInfoViews(owner);
            owner.showingTrackInfo = true;
            Audio457216.hideProgress(owner);
            owner.showDialog(2);
        }
    }
