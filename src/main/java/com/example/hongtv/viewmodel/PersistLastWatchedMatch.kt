/*
 * Saves the given match as JSON in a private preferences file under one fixed key, so a later run
 * can read it back; the match's streams go in as a nested object of name and value pairs.
 */
package com.example.hongtv.viewmodel

import android.content.Context

import com.example.hongtv.model.Match

internal fun MainViewModel.persistLastWatchedMatch(match: Match, context: Context) {
    val prefs = context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
    val json = org.json.JSONObject().apply {
        put("id", match.id)
        put("title", match.title)
        put("matchUrl", match.matchUrl)
        put("source", match.source)
        put("thumbnailUrl", match.thumbnailUrl)
        // With null streams the key is left out, unlike an empty object.
        match.streams?.let { streams ->
            val streamsJson = org.json.JSONObject()
            // Each entry becomes one key of the nested object, in the order the streams are
            // iterated.
            streams.forEach { (k, v) -> streamsJson.put(k, v) }
            put("streams", streamsJson)
        }
    }
    // Only one match is kept; each save replaces the previous one.
    prefs.edit().putString("last_match", json.toString()).apply()
}
