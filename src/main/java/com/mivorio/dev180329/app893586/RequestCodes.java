/*
 * One process-wide atomic counter starts at 1000, so the first code is 1001 and concurrent callers
 * never share a code. Numbering starts again in a new process.
 */
package com.mivorio.dev180329.app893586;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two PendingIntents of equal intents with
 * different extras stay apart.
 */
public final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /** @return a code no earlier call has returned in this process */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
