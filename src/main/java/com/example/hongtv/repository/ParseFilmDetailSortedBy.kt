package com.example.hongtv.repository

import com.example.hongtv.model.Episode

// Orders episodes by the digits in their name; names without a number count as 0.
class ParseFilmDetailSortedBy : Comparator<Episode>
{
    /**
     * Unnumbered names count as 0, so they sort before "Tap 1", as does a number overflowing Int.
     */
    override fun compare(a: Episode, b: Episode): Int =
        compareValues(
            a.name.filter { it.isDigit() }.toIntOrNull() ?: 0,
            b.name.filter { it.isDigit() }.toIntOrNull() ?: 0
        )
}
