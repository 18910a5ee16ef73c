/*
 * Gives each PendingIntent in the process its own request code from one atomic counter.
 */
package com.dorsalia.app.zrikaphone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents don't match each other.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The first code is 1, and concurrent callers never get the same value.
        return lastCode.incrementAndGet();
    }
}
