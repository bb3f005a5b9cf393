/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.vellelor.westlifefullalbum;

final class Audio457223ShowTrackInfoTask implements Runnable {

    final Audio457223 activity;
    final AudioItem item;

    Audio457223ShowTrackInfoTask(Audio457223 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and any pending track-info request cleared before the fields are
        // filled.
        activity.removeDialog(3);
        Audio457223.clearTrackInfoRequest(activity);
        Audio457223.scrollTrackInfoToTop(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio457223.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The fields and showingTrackInfo are all set before the dialog is shown.
        activity.showDialog(2);
    }
}
