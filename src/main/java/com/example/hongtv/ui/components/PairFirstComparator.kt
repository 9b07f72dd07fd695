/*
 * Orders pairs by their first element alone, using compareValues; the second element never affects
 * the result.
 */
package com.example.hongtv.ui.components

import java.util.Comparator

class PairFirstComparator<T : Comparable<T>> : Comparator<Pair<T, *>> {
    override fun compare(a: Pair<T, *>, b: Pair<T, *>): Int = compareValues(a.first, b.first)
}
