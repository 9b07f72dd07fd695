/*
 * Orders matches by raw timestamp ascending, so zero or negative timestamps come first.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Match

internal class TimestampComparator : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
