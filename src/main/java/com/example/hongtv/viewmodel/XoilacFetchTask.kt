/*
 * Fetches one sport's commentator page from a Xoilac base URL, parses it, and stores the matches
 * in the view model under "Xoilac_" plus the sport. When matches arrive, it sets the shared
 * success flag to true, and it never sets the flag back. A 401, 403 or 503 reply hands the URL to
 * WebViewUrlTask on the main thread instead.
 */
package com.example.hongtv.viewmodel

import android.util.Log
import com.example.hongtv.network.SportsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class XoilacFetchTask(private val base: String, private val sport: String, private val viewModel: MainViewModel, private val xoilacSuccess: kotlin.jvm.internal.Ref.BooleanRef) {
    suspend fun run() {
        val url = "$base/sport/$sport/filter/commentator"
        try {
            val req = Request.Builder().url(url)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .header("Referer", "$base/").build()
            // execute blocks, so run has to be called from a background dispatcher.
            viewModel.client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val html = resp.body.string()
                    if (html.isNotEmpty()) {
                        val matches = viewModel.repository.parseXoilac(html, base, sport)
                        // An empty parse leaves both the flag and the stored matches unchanged.
                        if (matches.isNotEmpty()) {
                            xoilacSuccess.element = true
                            viewModel.updateMatchesForSource("Xoilac_$sport", matches)
                        }
                    }
                } else if (resp.code in listOf(403,503,401)) {
                    // Only these three codes cause the hand-off, and any other failure code is
                    // ignored.
                    withContext(Dispatchers.Main) { WebViewUrlTask(viewModel, url).publish() }
                }
            }
        } catch (e: Exception) {
            Log.e("Xoilac_Fetch", "Error $sport: ${e.message}")
        }
    }
}
