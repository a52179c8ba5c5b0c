package com.mivorio.dev335074.app381999;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in the process, so each PendingIntent made with one is
 * a new PendingIntent rather than an older one with other extras.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
