/*
 * Groups matches by calendar day in the vnZ time zone relative to tStart, and the tie-breaker
 * comparators in this package can wrap it to order matches within each group.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Match
import java.util.Calendar
import java.util.TimeZone

class DayBucketComparator(
    private val vnZ: TimeZone,
    private val tStart: Long,
    private val now: Long
) : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int = compareValues(bucket(a), bucket(b))

    private fun bucket(m: Match): Int {
        val cal = Calendar.getInstance(vnZ).apply {
            timeInMillis = if (m.timestamp > 0) m.timestamp else now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val mTs = cal.timeInMillis
        return when {
            // Group 0 is the day at tStart, 1 is any later day and 2 is any earlier one; a match
            // with no positive timestamp is placed by now.
            mTs == tStart -> 0
            mTs >= (tStart + 86_400_000L) -> 1
            else -> 2
        }
    }
}
