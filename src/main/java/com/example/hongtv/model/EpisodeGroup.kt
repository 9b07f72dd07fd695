/*
 * Serializable list of episodes grouped under one server name.
 */
package com.example.hongtv.model

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeGroup(
    val serverName: String,
    val items: List<Episode>
)
