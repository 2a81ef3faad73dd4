package com.nortalix.bsplayeran;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Test helper for work that ends on other threads (network, scans, downloads). */
final class MainLooper {
    /** Runs the main looper until done holds; fails after timeoutMs of real time. */
    static void idleUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        for (long n = timeoutMs / 25; n > 0 && !done.getAsBoolean(); n--) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
