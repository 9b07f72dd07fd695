/*
 * Posts a JSON filter for the given date to the source held in the shared reference, then stores
 * the parsed live matches in the view model under that source's name. The URL, user agent and
 * optional Origin and Referer headers all come from the SourceConfig read when run executes. Any
 * failure is logged and swallowed, which leaves the view model's entries for that source
 * untouched.
 */
package com.example.hongtv.viewmodel

import android.util.Log
import com.example.hongtv.network.SourceConfig
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class VuasancoFetchTask(private val cur: kotlin.jvm.internal.Ref.ObjectRef<SourceConfig>, private val viewModel: MainViewModel, private val today: String) {
    suspend fun run() {
        try {
            // Only page 1 is requested, capped at 40 live items, and nothing here fetches later
            // pages.
            val bodyJson = JSONObject().apply {
                put("date", today); put("page", 1); put("pageSize", 40); put("isLive", true)
            }
            val requestBody = bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val req = Request.Builder().url(cur.element.url).post(requestBody)
                .header("User-Agent", cur.element.userAgent)
                .header("Accept", "*/*").header("Accept-Language", "vi,en;q=0.9")
                .apply {
                    // A null Origin or Referer leaves that header out instead of sending an empty
                    // value.
                    cur.element.origin?.let { header("Origin", it) }
                    cur.element.referer?.let { header("Referer", it) }
                }.build()
            // execute blocks the calling thread, so run has to be called off the main thread.
            viewModel.client.newCall(req).execute().use { resp ->
                val jsonStr = resp.body.string()
                // The body is read before the status check so that a failed reply's body can be
                // logged with its code.
                if (resp.isSuccessful) {
                    val liveMatches = viewModel.repository.parseVuasanco(jsonStr)
                    Log.d("HongTV_Vuasanco", "Fetched live: ${liveMatches.size} matches")
                    viewModel.updateMatchesForSource(cur.element.name, liveMatches)
                } else {
                    Log.e("HongTV_Vuasanco", "Failed to fetch live: ${resp.code}, body: $jsonStr")
                }
            }
        } catch (e: Exception) { Log.e("HongTV_Vuasanco", "Error fetching Vuasanco: ${e.message}") }
    }
}
