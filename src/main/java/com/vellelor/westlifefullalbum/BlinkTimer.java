package com.vellelor.westlifefullalbum;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
final class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Reposts itself after each tick, so each tick comes half a second after the previous one
     * finishes.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** A second start adds no second ticker. */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes after one period, not at once.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        // Drops the pending tick; a later start() begins a fresh half-second wait.
        handler.removeCallbacks(loop);
    }
}
