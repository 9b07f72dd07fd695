package com.example.hongtv.repository

import com.example.hongtv.model.Episode

// Orders episodes by the digits in their name; names without a number sort after numbered ones.
class ParseMotChildEpisodesCompareBy: Comparator<Episode>
{
    /**
     * Names numbered above 999999, like "Tap 1000000", rank after unnumbered ones; overflow also
     * counts as 999999.
     */
    override fun compare(a: Episode, b: Episode): Int =
        compareValues(
            a.name.filter { it.isDigit() }.toIntOrNull() ?: 999999,
            b.name.filter { it.isDigit() }.toIntOrNull() ?: 999999
        )
}
