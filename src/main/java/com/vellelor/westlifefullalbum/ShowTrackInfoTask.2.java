package com.vellelor.westlifefullalbum;

final class ShowTrackInfoTask implements Runnable {

    final Audio457223 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio457223 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio457223.access$5300(activity);
        Audio457223.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio457223.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
