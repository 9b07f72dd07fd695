package com.example.hongtv.viewmodel

import androidx.lifecycle.ViewModel
import com.example.hongtv.network.SourceConfig
import com.example.hongtv.network.SportsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class MainViewModel : ViewModel() {

    /**
     * Returns a copy of baseSource whose origin and referer point at a domain that answered the
     * commentator page, or null if none did. Runs on the IO dispatcher because every call blocks.
     */
    private suspend fun fetchXoilacDynamicConfig(baseSource: SourceConfig): SourceConfig? {
        return withContext(Dispatchers.IO) {
            val currentDomain = SportsApi.XOILAC_WEB_DOMAIN

            // Follows redirects so that a probe ends at the live domain. The 3-second connect
            // timeout makes each dead entry point fail fast.
            val configClient = client.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            // Tries the cached domain first. A match here returns without probing and leaves the
            // cached value as it is.
            if (currentDomain.isNotEmpty()) {
                try {
                    val req = Request.Builder()
                        .url("$currentDomain/sport/football/filter/commentator")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                        .header("Referer", "$currentDomain/")
                        .build()
                    configClient.newCall(req).execute().use { res ->
                        if (res.isSuccessful) {
                            val body = res.body!!.string()
                            // The content check is loose. Any body containing "html" passes, so
                            // most HTML pages count as a match.
                            if (body.contains("match") || body.contains("slug") || body.contains("html")) {
                                val origin = currentDomain
                                // The referer always ends with "/", whatever form the origin
                                // takes.
                                val referer = if (origin.endsWith("/")) origin else "$origin/"
                                return@withContext baseSource.copy(
                                    origin = origin,
                                    referer = referer
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Domain may be down, proceed to full probing loop
                }
            }

            // Probe each entry point in turn, following redirects to the current domain
            for (url in SportsApi.XOILAC_BASE_URLS.distinct()) {
                // Skips the cached domain, which was already tried above.
                if (url == currentDomain) continue

                try {
                    val req = Request.Builder()
                        .url(url)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8")
                        .build()

                    val foundDomain = configClient.newCall(req).execute().use { res ->
                        val finalUrl = res.request.url.toString()
                        val uri = try { java.net.URI(finalUrl) } catch (e: Exception) { null }
                        // A redirect onto a host containing "parking" or "default" is not taken as
                        // the live domain.
                        if (uri == null || uri.host == null || uri.host.contains("parking") || uri.host.contains("default")) {
                            return@use null
                        }
                        
                        // Keeps only the scheme and host of the final redirect target. Any path,
                        // query or port is dropped.
                        val freshDomain = "${uri.scheme}://${uri.host}"

                        val verifyReq = Request.Builder()
                            .url("$freshDomain/sport/football/filter/commentator")
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                            .header("Referer", "$freshDomain/")
                            .build()

                        try {
                            configClient.newCall(verifyReq).execute().use { verifyRes ->
                                if (verifyRes.isSuccessful) {
                                    val verifyBody = verifyRes.body!!.string()
                                    if (verifyBody.contains("match") || verifyBody.contains("slug") || verifyBody.contains("html")) {
                                        return@use freshDomain
                                    }
                                }
                                null
                            }
                        } catch (e: Exception) {
                            // Redirect target unreachable, try the next entry point
                            null
                        }
                    }

                    if (foundDomain != null) {
                        android.util.Log.d("Xoilac_Config", "Found working domain: $foundDomain")
                        // Caches the found domain so that later calls to getLatestXoilacWebDomain
                        // return it without probing.
                        SportsApi.XOILAC_WEB_DOMAIN = foundDomain
                        val origin = foundDomain
                        val referer = if (origin.endsWith("/")) origin else "$origin/"

                        return@withContext baseSource.copy(
                            origin = origin,
                            referer = referer
                        )

                    }
                } catch (e: Exception) {
                    android.util.Log.e("Xoilac_Config", "Probe failed for $url: ${e.message}")
                }
            }
            // Reached only when the cached domain and every entry point failed.
            null
        }
    }

    private suspend fun getLatestXoilacWebDomain(): String {
        return withContext(Dispatchers.IO) {
            val domain = SportsApi.XOILAC_WEB_DOMAIN
            if (domain.isNotEmpty()) return@withContext domain

            // first() throws if no source is named "Xoilac".
            val xoilacSource = SportsApi.SOURCES.first { it.name == "Xoilac" }
            // When probing finds nothing, this falls back to the first entry point without
            // checking it.
            fetchXoilacDynamicConfig(xoilacSource)?.origin ?: SportsApi.XOILAC_BASE_URLS.first()
        }
    }
}
