/*
 * TrackInfoListener that fills the activity's track-info fields from a fetched TrackInfo and the
 * item, then shows dialog 2 the same way Audio457223ShowTrackInfoTask does.
 */
package com.vellelor.westlifefullalbum;

final class Audio457223TrackInfoLoadListener implements TrackInfoListener {

    final Audio457223 activity;
    final AudioItem item;

    Audio457223TrackInfoLoadListener(Audio457223 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio457223.clearTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings instead of null.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio457223.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Unlike Audio457223ShowTrackInfoTask, the scroll to top happens after the scroll reset
        // and just before the dialog is shown.
        Audio457223.scrollTrackInfoToTop(activity);
        activity.showDialog(2);
    }
}
