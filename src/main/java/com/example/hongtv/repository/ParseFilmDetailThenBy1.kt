package com.example.hongtv.repository

import com.example.hongtv.model.Episode

// Falls back to ordering by name when the base comparator finds a tie.
class ParseFilmDetailThenBy1(private val base: Comparator<Episode>) : Comparator<Episode>
{
    /**
     * Every pair of unnumbered names ties in the base, so those pairs end up in plain String
     * order.
     */
    override fun compare(a: Episode, b: Episode): Int {
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.name, b.name)
    }
}
