/*
 * Plain value holding one TV channel's name, URLs, groups, optional key and agent.
 */
package com.example.hongtv.model

data class TvChannel(
    val name: String,
    val url: String,
    val logo: String,
    val group: List<String>,
    val key: String? = null,
    val userAgent: String? = null
)
