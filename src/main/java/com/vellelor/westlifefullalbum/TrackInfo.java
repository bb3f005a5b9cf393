package com.vellelor.westlifefullalbum;

/** A track's tags; any of them may be null. */
final class TrackInfo {
    /**
     * Plain fields with no checks, so callers must test each one for null.
     */
    String artist, album, year;
}
