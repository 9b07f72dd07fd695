/*
 * Holds one source's name, URL, optional origin and referer, and user-agent string.
 */
package com.example.hongtv.network

/**
 * Only name and url are required; userAgent defaults to a fixed Android Chrome string.
 */
data class SourceConfig(
    val name: String,
    val url: String,
    val origin: String? = null,
    val referer: String? = null,
    val userAgent: String = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36"
)
