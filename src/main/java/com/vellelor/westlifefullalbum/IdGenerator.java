package com.vellelor.westlifefullalbum;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes, a fresh one for each PendingIntent. */
final class IdGenerator {

    /**
     * Starts at 1 and only counts up, so codes are unique within this process.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
