package com.mivorio.dev442089.app510882;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other PendingIntent of this process uses. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
