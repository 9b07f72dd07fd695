/*
 * Serializable record of one episode: name, slug, embed page URL and an optional playlist URL.
 */
package com.example.hongtv.model

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val name: String,
    val slug: String,
    val embedUrl: String,
    val m3u8Url: String? = null
)
