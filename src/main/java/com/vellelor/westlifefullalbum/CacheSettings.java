package com.vellelor.westlifefullalbum;

/** The download cache's policy. No setting changes it: caching and keeping files are on, preloading off. */
final class CacheSettings {

    /**
     * Holds only static answers, so no instance is made.
     */
    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isSaveEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
