package com.vellelor.westlifefullalbum;

/** A running track-info lookup; a cancelled one calls back no more. */
interface TrackInfoTask {
    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass can satisfy this directly.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
