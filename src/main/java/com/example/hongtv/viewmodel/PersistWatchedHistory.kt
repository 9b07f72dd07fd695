/*
 * Saves one source's watched-history films as a JSON string in private SharedPreferences, under a
 * key that contains the source id.
 */
package com.example.hongtv.viewmodel

import android.content.Context

import com.example.hongtv.model.Film

internal fun MainViewModel.persistWatchedHistory(
    current: List<Film>,
    context: Context,
    sourceId: String,
) {
    // Each film becomes an object with one-letter keys, and a null description or format is stored
    // as an empty string.
    val arr = org.json.JSONArray()
    current.forEach { f ->
        arr.put(org.json.JSONObject().apply {
            put("n", f.name); put("s", f.slug)
            put("t", f.thumbUrl); put("p", f.posterUrl)
            put("d", f.description ?: ""); put("f", f.format ?: "")
        })
    }
    val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
    prefs.edit().apply {
        putString("history_list_$sourceId", arr.toString())
        apply()
    }
}
