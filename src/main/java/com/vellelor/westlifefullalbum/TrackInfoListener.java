package com.vellelor.westlifefullalbum;

/** Receives a track's tags on the main thread; null when none could be read. */
interface TrackInfoListener {
    /**
     * info may be null, so check it before reading any tag.
     */
    void onTrackInfo(TrackInfo info);
}
