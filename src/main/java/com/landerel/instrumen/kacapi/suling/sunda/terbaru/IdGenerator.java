package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so each PendingIntent keeps its own extras.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
