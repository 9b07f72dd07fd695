/*
 * Provides a wall-clock-bounded wait that drives Robolectric's paused main looper.
 */
package com.example.hongtv

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper until [done] holds, failing after [timeoutMs]. The looper's clock moves on
 * with the time waited, so delays on the main dispatcher (e.g. refresh's batches) also run.
 */
fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Each round advances looper time and real time by 20 ms each; a done that is already true
        // returns at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
