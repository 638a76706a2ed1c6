/*
 * A process-wide counter: next() increments one AtomicInteger, so the first code is 1 and
 * concurrent callers each get a different value.
 */
package com.mivorio.dev936288.app1071765;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each time, so that a new PendingIntent never
 * takes over the extras of an older one for the same Intent.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
