package com.example.hongtv.repository

import com.example.hongtv.model.Episode

// Falls back to ordering by name when the base comparator finds a tie.
class ParseFilmDetailThenBy2(private val base: Comparator<Episode>) : Comparator<Episode>
{
    /**
     * Base ties such as "Tap 01" against "Tap 1" fall back to case-sensitive String compareTo.
     */
    override fun compare(a: Episode, b: Episode): Int {
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.name, b.name)
    }
}
