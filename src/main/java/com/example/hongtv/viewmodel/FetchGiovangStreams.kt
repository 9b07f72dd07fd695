/*
 * Fetches one sports match page with source-specific headers, scrapes stream links from its text
 * and always reports through onResult on Main, whether the fetch succeeded, was refused or threw.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.network.SportsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Reads a Giovang match page and gives its quoted m3u8/flv links, found with the stream pattern of
 * the Xoilac pages, as "Server 1", "Server 2" and so on; null when the page fails or holds none.
 */
internal suspend fun giovangStreams(
    url: String,
    model: MainViewModel,
    onResult: (Map<String, String>?) -> Unit
) {
    val streams = try {
        val request = Request.Builder().url(url)
            .header("User-Agent", SportsApi.getUserAgentForSource("Giovang", url))
            .header("Referer", SportsApi.getRefererForSource("Giovang", url, url).ifEmpty { url })
            .build()
        model.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // JSON-escaped slashes ("\/") become "/", links containing "ajax" in any case are
            // dropped, and distinct runs before numbering, so a link quoted twice gets one server
            // number; an empty map becomes null.
            Regex("""["'](https?[:/]+[^"']+\.(?:m3u8|flv)[^"']*)["']""").findAll(response.body.string())
                .map { it.groupValues[1].replace("\\/", "/") }
                .filter { !it.lowercase().contains("ajax") }
                .distinct()
                .mapIndexed { i, link -> "Server ${i + 1}" to link }
                .toMap()
                .ifEmpty { null }
        }
    } catch (e: Exception) {
        null
    }
    withContext(Dispatchers.Main) { onResult(streams) }
}
