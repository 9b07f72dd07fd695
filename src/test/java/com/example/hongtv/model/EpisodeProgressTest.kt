/*
 * Checks EpisodeProgress's finished threshold, its time text and its JSON round trip.
 */
package com.example.hongtv.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpisodeProgressTest {
    @Test
    fun finishedAt80PercentTimeFormatAndStoredForm() {
        // 2,400,000 of 3,000,000 ms is exactly 80% and counts as finished; one second less does
        // not, and a zero duration never does.
        assertTrue(EpisodeProgress(2_400_000, 3_000_000).isFinished())
        assertFalse(EpisodeProgress(2_399_000, 3_000_000).isFinished())
        assertFalse(EpisodeProgress(5_000, 0).isFinished())
        // Hours appear only when there are some, and leftover milliseconds are dropped, so 125,999
        // ms reads 02:05.
        assertEquals("01:02:05", EpisodeProgress(3_725_000, 0).formatTime())
        assertEquals("02:05", EpisodeProgress(125_999, 0).formatTime())

        val saved = EpisodeProgress(65_000, 1_200_000, 42)
        assertEquals(saved, EpisodeProgress.fromJson(saved.toJson()))
        val before = System.currentTimeMillis()
        // Without a stored time, lastUpdated falls back to the current time; a missing d or a
        // non-object gives null.
        assertTrue(EpisodeProgress.fromJson("""{"p":1,"d":2}""")!!.lastUpdated >= before)
        assertNull(EpisodeProgress.fromJson("""{"p":1}"""))
        assertNull(EpisodeProgress.fromJson("[]"))
    }
}
