package com.example.hongtv.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.example.hongtv.model.Match
import com.example.hongtv.network.SourceConfig
import com.example.hongtv.network.SportsApi
import com.example.hongtv.repository.MatchRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request

class MainViewModel : ViewModel() {
    private val repository = MatchRepository()
    private val client = createUnsafeOkHttpClient()

    // Fallback triggering logic
    private val _webViewFetcherUrl = MutableStateFlow<String?>(null)
    private suspend fun fetchApiSource(config: SourceConfig) {
        var currentConfig = config
        val configName = currentConfig.name

        // Xoiche: fetch directly, handing the URL to the WebView fetcher on failure
        if (configName == "Xoiche") {
            try {
                val request = Request.Builder()
                    .url(currentConfig.url!!)
                    .header("User-Agent", currentConfig.userAgent!!)
                    .header("Referer", currentConfig.referer ?: "")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body!!.string()
                        val parsedMatches = repository.parseXoiche(body)
                        updateMatchesForSource(currentConfig.name, parsedMatches)
                        fetchLiveScores()
                    } else if (response.code in listOf(403, 503, 401)) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            } catch (e: Exception) {
                _webViewFetcherUrl.value = currentConfig.url
            }
            return
        }
        
        // Xoilac: try the resolved base domain, then fall back to the domain list from the FB feed
        if (configName == "Xoilac") {
            fetchXoilacDynamicConfig(config)?.let { currentConfig = it }
            val xoilacBase = currentConfig.origin?.takeIf { it.isNotEmpty() }
                ?: SportsApi.XOILAC_WEB_DOMAIN.takeIf { it.isNotEmpty() }
                ?: SportsApi.XOILAC_BASE_URLS.first()

            var xoilacSuccess = false
            coroutineScope {
                // Try the resolved base domain first
                try {
                    val baseReq = Request.Builder()
                        .url("$xoilacBase/sport/football/filter/commentator")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                        .header("Referer", "$xoilacBase/")
                        .build()
                    client.newCall(baseReq).execute().use { response ->
                        if (response.isSuccessful) {
                            val baseMatches = repository.parseXoilac(response.body!!.string())
                            if (baseMatches.isNotEmpty()) {
                                updateMatchesForSource("Xoilac", baseMatches)
                                xoilacSuccess = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Leave the success flag unset so the FB list is tried
                }
            }

            if (!xoilacSuccess) {
                // Load the FB list to discover a working domain
                try {
                    val sc2Req = Request.Builder()
                        .url("https://tvlive.api-football.xyz/tvlive_vn_fb2.txt")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                        .build()
                    val sc2Body = client.newCall(sc2Req).execute().use { if (it.isSuccessful) it.body!!.string() else null }
                    if (!sc2Body.isNullOrEmpty()) {
                        val domains = LinkedHashSet<String>()

                        val urlRegex = Regex("""https?://([^/|!^]+)""")
                        urlRegex.findAll(sc2Body).forEach {
                            val host = it.groupValues[1]
                            if (!host.contains("api-football")) {
                                val scheme = if (it.value.startsWith("https")) "https" else "http"
                                domains.add("$scheme://$host")
                            }
                        }
                        
                        var foundActiveDomain = false
                        
                        // Probe into the candidates to find an active origin
                        for (domain in domains) {
                            try {
                                val probeReq = Request.Builder()
                                    .url("$domain/sport/football/filter/commentator")
                                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                                    .header("Referer", "$domain/")
                                    .build()
                                
                                val probeBody = client.newCall(probeReq).execute().use { if (it.isSuccessful) it.body!!.string() else null }
                                
                                if (probeBody != null && (probeBody.contains("match") || probeBody.contains("slug") || probeBody.contains("html"))) {
                                    // Domain is valid and returns data! Fetch from it.
                                    coroutineScope {
                                        try {
                                            val domainReq = Request.Builder()
                                                .url("$domain/sport/football/filter/commentator")
                                                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                                                .header("Referer", "$domain/")
                                                .build()
                                            client.newCall(domainReq).execute().use { response ->
                                                if (response.isSuccessful) {
                                                    updateMatchesForSource("Xoilac", repository.parseXoilac(response.body!!.string()))
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // Keep the domain even if this load fails
                                        }
                                    }
                                    foundActiveDomain = true
                                    SportsApi.XOILAC_WEB_DOMAIN = domain
                                    Log.d("Xoilac_FB", "Found working domain from FB list: $domain")
                                    break
                                }
                            } catch (e: Exception) {
                                // Just continue to the next candidate domain if this one fails
                                continue
                            }
                        }

                        // If no domain in the list is working, parse the script content as a fallback
                        if (!foundActiveDomain) {
                            val fbMatches = repository.parseXoilacVnFb(sc2Body)
                            updateMatchesForSource("Xoilac_all", fbMatches)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Xoilac_FB_Fetch", "Error: ${e.message}")
                }
            }
            fetchLiveScores()
            return
        }

        // Resolve dynamic domain / API config for sources that need it
        currentConfig = when (configName) {
            "Gavang33" -> fetchGavang33DynamicConfig(config) ?: currentConfig
            "Vuasanco" -> fetchVuasancoDynamicConfig(config) ?: currentConfig
            "Biaom"    -> fetchBiaomDynamicConfig(config) ?: currentConfig
            "Saoke"    -> fetchSaokeDynamicConfig(config) ?: currentConfig
            "Gavang"   -> fetchGavangDynamicConfig(config) ?: currentConfig
            "ChuoiChien" -> fetchChuoiChienDynamicConfig(config) ?: currentConfig
            "S8" -> fetchS8DynamicConfig(config) ?: currentConfig
            "Giovang" -> fetchGiovangDynamicConfig(config) ?: currentConfig
            else -> currentConfig
        }

        // Gavang33: fetch directly with its own parser
        if (configName == "Gavang33") {
            try {
                val request = Request.Builder()
                    .url(currentConfig.url)
                    .header("User-Agent", currentConfig.userAgent)
                    .apply { currentConfig.origin?.let { header("Origin", it) } }
                    .apply { currentConfig.referer?.let { header("Referer", it) } }
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body!!.string()
                        val parsed = repository.parseGavang33(body, currentConfig.name)
                        updateMatchesForSource(currentConfig.name, parsed)
                        fetchLiveScores()
                    } else if (response.code in listOf(403, 503, 401)) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            } catch (e: Exception) {
                _webViewFetcherUrl.value = currentConfig.url
            }
            return
        }

        // Vuasanco: load today's matches (GMT+7 date)
        if (configName == "Vuasanco") {
            if (currentConfig.url.isNotEmpty()) {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdf.timeZone = TimeZone.getTimeZone("GMT+7")
                val todayString = sdf.format(Date())
                coroutineScope {
                    try {
                        val request = Request.Builder()
                            .url("${currentConfig.url}?date=$todayString")
                            .header("User-Agent", currentConfig.userAgent)
                            .apply { currentConfig.origin?.let { header("Origin", it) } }
                            .apply { currentConfig.referer?.let { header("Referer", it) } }
                            .build()
                        client.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                val parsed = repository.parseVuasanco(response.body!!.string())
                                updateMatchesForSource(currentConfig.name, parsed)
                            }
                        }
                    } catch (e: Exception) {
                        // Leave the previous matches in place on failure
                    }
                }
                fetchLiveScores()
            }
            return
        }

        // Biaom: handle it directly and manually invoke the fallback on failure
        if (configName == "Biaom") {
            try {
                Log.d("Biaom_Fetch", "Attempting to fetch from resolved URL: ${currentConfig.url}")
                val request = Request.Builder()
                    .url(currentConfig.url)
                    .header("User-Agent", currentConfig.userAgent)
                    .apply { currentConfig.origin?.let { header("Origin", it) } }
                    .apply { currentConfig.referer?.let { header("Referer", it) } }
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body!!.string()
                    if (response.isSuccessful && body.isNotEmpty()) {
                        val parsed = repository.parseBiaom(body)
                        if (parsed.isEmpty() && !currentConfig.url!!.contains("biaomtv15.com")) {
                            Log.w("Biaom_Fetch", "No matches found on ${currentConfig.url}, triggering fallback to biaomtv15")
                            performBiaomFallback(currentConfig.userAgent)
                        } else {
                            Log.d("Biaom_Fetch", "Found ${parsed.size} matches on ${currentConfig.url}")
                            updateMatchesForSource(currentConfig.name, parsed)
                        }
                    } else {
                        Log.e("Biaom_Fetch", "Fetch failed with code ${response.code}, triggering fallback")
                        performBiaomFallback(currentConfig.userAgent)
                    }
                }
            } catch (e: Exception) {
                Log.e("Biaom_Fetch", "Exception during fetch: ${e.message}, triggering fallback")
                performBiaomFallback(currentConfig.userAgent)
            }
            return
        }

        // Saoke: fetch directly with its own parser
        if (configName == "Saoke") {
            try {
                val request = Request.Builder()
                    .url(currentConfig.url)
                    .header("User-Agent", currentConfig.userAgent)
                    .apply { currentConfig.origin?.let { header("Origin", it) } }
                    .apply { currentConfig.referer?.let { header("Referer", it) } }
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body!!.string()
                        val parsed = repository.parseSaoke(body)
                        updateMatchesForSource(currentConfig.name, parsed)
                        fetchLiveScores()
                    } else if (response.code in listOf(403, 503, 401)) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            } catch (e: Exception) {
                _webViewFetcherUrl.value = currentConfig.url
            }
            return
        }

        // Gavang: merge the football and basketball content feeds
        if (configName == "Gavang") {
            val gavangBase = currentConfig.origin ?: "https://iblok.io"
            val allMatches = mutableListOf<Match>()
            val feedPaths = listOf(
                "/app/uploads/match-content/update-content-initial.json",
                "/app/uploads/match-content/update-content-live.json",
                "/app/uploads/match-content/update-bb-content-initial.json",
                "/app/uploads/match-content/update-bb-content-live.json"
            )
            for (path in feedPaths) {
                try {
                    val request = Request.Builder()
                        .url("$gavangBase$path?t=${System.currentTimeMillis()}")
                        .header("User-Agent", currentConfig.userAgent)
                        .header("Accept", "application/json, text/plain, */*")
                        .apply { currentConfig.origin?.let { header("Origin", it) } }
                        .apply { currentConfig.referer?.let { header("Referer", it) } }
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body!!.string()
                            allMatches.addAll(repository.parseGavang(body, currentConfig.name))
                        }
                    }
                } catch (e: Exception) {
                    // Skip feeds that fail and keep the rest
                }
            }
            updateMatchesForSource(currentConfig.name, allMatches.sortedBy { it.startTime })
            fetchLiveScores()
            return
        }

        try {
            val request = Request.Builder()
                .url(currentConfig.url!!)
                .header("User-Agent", currentConfig.userAgent!!)
                .header("Accept", "application/json, text/plain, */*")
                .apply { currentConfig.origin?.let { header("Origin", it) } }
                .apply { currentConfig.referer?.let { header("Referer", it) } }
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body!!.string()
                    val parsedMatches = when (currentConfig.name) {
                        "Gavang33" -> repository.parseGavang33(body)
                        "Vuasanco" -> repository.parseVuasanco(body)
                        "S8" -> fetchS8(currentConfig, body)
                        "Cola"     -> repository.parseCola(body)
                        "Biaom"    -> repository.parseBiaom(body)
                        "Saoke"    -> repository.parseSaoke(body)
                        "ChuoiChien" -> repository.parseChuoiChien(body)
                        "SocoLive" -> fetchSocoLive()
                        "Giovang" -> repository.parseGiovang(body)
                        else -> emptyList()
                    }
                    updateMatchesForSource(currentConfig.name, parsedMatches)
                    
                    if (parsedMatches.isEmpty() && currentConfig.name in listOf("Vuasanco", "Saoke", "ChuoiChien", "Gavang", "Giovang", "Gavang33")) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                    fetchLiveScores()
                } else {
                    if (response.code in listOf(403, 503, 401)) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            }
        } catch (e: Exception) {
            _webViewFetcherUrl.value = currentConfig.url
        }
    }
}
