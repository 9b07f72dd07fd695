/*
 * Wraps prev and breaks its ties by putting live matches first, because isLive is compared in
 * reverse.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Match

class LiveFirstTieBreaker(private val prev: Comparator<Match>) : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int {
        val r = prev.compare(a, b)
        if (r != 0) return r
        return compareValues(b.isLive, a.isLive)
    }
}
