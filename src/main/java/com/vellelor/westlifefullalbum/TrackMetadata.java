package com.vellelor.westlifefullalbum;

/**
 * A live stream's status, as its server's status page gives it.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** 1 while the stream is online, else 0. */
    int status;
    /**
     * These default to 0 until set, and an unset field looks like a real zero.
     */
    int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    /**
     * Pass a non-null title, because getSongTitle promises never null and does no check.
     */
    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one shared "no metadata" value; callers compare with it by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
