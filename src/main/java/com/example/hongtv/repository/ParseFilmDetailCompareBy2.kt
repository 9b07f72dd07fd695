package com.example.hongtv.repository

import com.example.hongtv.model.Episode

// Orders episodes by the digits in their name; names without a number sort last.
class ParseFilmDetailCompareBy2 : Comparator<Episode>
{
    /**
     * Digits are concatenated: "Tap 1-2" ranks as 12. Digit runs that overflow an Int become
     * MAX_VALUE and sort last.
     */
    override fun compare(a: Episode, b: Episode): Int =
        compareValues(
            a.name.filter { it.isDigit() }.toIntOrNull() ?: Int.MAX_VALUE,
            b.name.filter { it.isDigit() }.toIntOrNull() ?: Int.MAX_VALUE
        )
}
