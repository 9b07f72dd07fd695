package com.example.hongtv.viewmodel

import android.util.Log
import com.example.hongtv.model.Match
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
            .header("User-Agent", "Mozilla/5.0")
            .header("Referer", match.matchUrl ?: "https://xoiche.tv/")
            .build()

        // execute() blocks the calling thread, so call this off the main thread; use closes the
        // response.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // A null body throws here and is reported as a null result below.
                val html = response.body!!.string()
                val realSources = repository.parseXoicheSources(html)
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
