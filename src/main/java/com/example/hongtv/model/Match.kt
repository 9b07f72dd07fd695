/*
 * Serializable record for one match: id, title and both team names are required, while logos,
 * stream links, score and live state are optional.
 */
package com.example.hongtv.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to null, false or 0; streams maps string keys to string values.
 */
@Serializable
data class Match(
    val id: String,
    val title: String,
    val homeTeam: String,
    val awayTeam: String,
    val homeLogo: String? = null,
    val awayLogo: String? = null,
    val homeLogos: List<String>? = null,
    val awayLogos: List<String>? = null,
    val startTime: String? = null,
    val league: String? = null,
    val source: String? = null,
    val matchUrl: String? = null,
    val streamUrl: String? = null,
    val thumbnailUrl: String? = null,
    val score: String? = null,
    val commentator: String? = null,
    val isLive: Boolean = false,
    val streams: Map<String, String>? = null,
    val timestamp: Long = 0,
    val referenceId: String? = null,
    val elapsed: String? = null
)
