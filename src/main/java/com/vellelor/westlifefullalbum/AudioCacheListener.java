package com.vellelor.westlifefullalbum;

/** Listens to the offline cache. */
interface AudioCacheListener {
    interface StatusListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
