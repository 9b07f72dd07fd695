package com.example.hongtv.repository

import com.example.hongtv.model.Episode

// Orders episodes by the digits in their name; names without a number sort last.
class ParseFilmDetailCompareBy1 : Comparator<Episode>
{
    /**
     * All digits are joined, so "S2 E10" ranks as 210; digit runs too long for an Int also sort
     * last.
     */
    override fun compare(a: Episode, b: Episode): Int =
        compareValues(
            a.name.filter { it.isDigit() }.toIntOrNull() ?: Int.MAX_VALUE,
            b.name.filter { it.isDigit() }.toIntOrNull() ?: Int.MAX_VALUE
        )
}
