/*
 * Pairs one Film with its episode groups so both serialize together.
 */
package com.example.hongtv.model

import kotlinx.serialization.Serializable

@Serializable
data class FilmDetail(
    val film: Film,
    val episodes: List<EpisodeGroup>
)
