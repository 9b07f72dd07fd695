/*
 * Fetches a Xoiche page with a blocking HTTP call and hands the parsed stream sources to the
 * callback on the main thread. The body goes through the repository's parser. A non-success
 * status, or any exception from the call or the parser, is logged where caught and results in
 * null.
 */
package com.example.hongtv.viewmodel

import android.util.Log
import com.example.hongtv.model.Match
import com.example.hongtv.network.SportsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MainViewModel.fetchXoicheStreams(
    xoicheUrl: String,
    match: Match,
    onResult: (Map<String, String>?) -> Unit
) {
    try {
        val request = Request.Builder()
            .url(xoicheUrl)
            .header("User-Agent", SportsApi.USER_AGENT_MOZILLA)
            .header("Referer", match.matchUrl ?: SportsApi.XOICHE_REFERER)
            .build()

        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body.string()
                val realSources = repository.parseXoicheSources(body)
                withContext(Dispatchers.Main) { onResult(realSources) }
            } else {
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    } catch (e: Exception) {
        Log.e("HongTV_Xoiche", "Error fetching Xoiche streams: ${e.message}")
        withContext(Dispatchers.Main) { onResult(null) }
    }
}
