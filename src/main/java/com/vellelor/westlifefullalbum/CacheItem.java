package com.vellelor.westlifefullalbum;

/**
 * One entry of the offline cache: its state, whether its file is kept, the file's name in the
 * cache folder and the saved playback progress.
 */
class CacheItem {
    /**
     * The cache file stores states by name, so renaming a constant makes existing files
     * unreadable.
     */
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    CacheState state = CacheState.NONE;
    boolean saved;
    String fileName;
    int progress;

    /** The entry of a key that is not cached. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
