/*
 * Fetches one sport's Xoilac commentator page, parses it, and stores non-empty results under
 * "Xoilac_" plus the sport. It keeps no success flag and gives blocked statuses no special
 * handling.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.network.SportsApi
import okhttp3.Request

class XoilacSportWorker(private val base: String, private val sport: String, private val viewModel: MainViewModel) {
    /**
     * run is not suspending and execute blocks, so it must be called off the main thread. An empty
     * body, an empty parse or any exception leaves the stored matches unchanged.
     */
    fun run() {
        try {
            val sportUrl = "$base/sport/$sport/filter/commentator"
            val req = Request.Builder().url(sportUrl)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .header("Referer", "$base/").build()
            viewModel.client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val html = resp.body.string()
                    if (html.isNotEmpty()) {
                        val matches = viewModel.repository.parseXoilac(html, base, sport)
                        if (matches.isNotEmpty()) viewModel.updateMatchesForSource("Xoilac_$sport", matches)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures for a single sport are silently ignored
        }
    }
}
