package com.example.hongtv.viewmodel

import okhttp3.Request

class XoilacSportWorker(private val base: String, private val sport: String, private val viewModel: MainViewModel) {
    /**
     * This call blocks, so it must run off the main thread, as the launcher does with
     * Dispatchers.IO.
     */
    fun run() {
        try {
            val sportUrl = "$base/sport/$sport/filter/commentator"
            val req = Request.Builder().url(sportUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                .header("Referer", "$base/").build()
            viewModel.client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val html = resp.body.string()
                    if (html.isNotEmpty()) {
                        val matches = viewModel.repository.parseXoilac(html, base, sport)
                        // Empty bodies and empty parse results are never passed on, so this
                        // sport's source is left unchanged.
                        if (matches.isNotEmpty()) viewModel.updateMatchesForSource("Xoilac_$sport", matches)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures for a single sport are silently ignored
        }
    }
}
