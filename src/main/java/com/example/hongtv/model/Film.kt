/*
 * Serializable record describing one title: four required strings name, identify and picture it,
 * while every other field is optional metadata.
 */
package com.example.hongtv.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a missing totalEpisodes reads as 0.
 */
@Serializable
data class Film(
    val name: String,
    val slug: String,
    val thumbUrl: String,
    val posterUrl: String,
    val currentEpisode: String? = null,
    val quality: String? = null,
    val language: String? = null,
    val description: String? = null,
    val totalEpisodes: Int = 0,
    val time: String? = null,
    val year: String? = null,
    val country: String? = null,
    val categories: String? = null,
    val format: String? = null,
    val imdbRating: Double? = null
)
