/*
 * Wraps prev and breaks its ties by timestamp ascending.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Match

class TimestampTieBreaker(private val prev: Comparator<Match>) : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int {
        val r = prev.compare(a, b)
        if (r != 0) return r
        // A timestamp of zero or below becomes Long.MAX_VALUE, so those matches sort after every
        // timed one.
        val ta = if (a.timestamp > 0) a.timestamp else Long.MAX_VALUE
        val tb = if (b.timestamp > 0) b.timestamp else Long.MAX_VALUE
        return compareValues(ta, tb)
    }
}
