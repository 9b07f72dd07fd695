package com.example.hongtv.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.example.hongtv.network.SourceConfig
import com.example.hongtv.network.SportsApi
import com.example.hongtv.repository.MatchRepository
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Request

class MainViewModel : ViewModel() {
    private val repository = MatchRepository()

    private val client = createUnsafeOkHttpClient()

    private fun fetchVuasancoDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = "https://vsc365.com/mlink/?branchseo=vsc"
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body.string()
                    val finalUrl = response.request.url.toString().trimEnd(*charArrayOf())

                    var targetUrl = finalUrl
                    if (targetUrl.contains("")) {
                        // The redirector page may carry the target in a "url=" parameter
                        val regex = """url=(https://[^"'>\s]+)""".toRegex()
                        val match = regex.find(html)
                        if (match != null) {
                            targetUrl = match.groupValues[1].trimEnd(*charArrayOf())
                        }
                    }

                    Log.d("HongTV_Vuasanco", "Resolved redirect: $redirectorUrl -> $targetUrl")

                    val newDomain = try {
                        val uri = URI(targetUrl)
                        if (uri.host != null) {
                            "${uri.scheme}://${uri.host}"
                        } else {
                            targetUrl
                        }
                    } catch (e: Exception) {
                        targetUrl
                    }

                    if (newDomain.isNotEmpty() && !newDomain.contains("default") && !newDomain.contains("parking")) {
                        SportsApi.VUASANCO_WEB_DOMAIN = newDomain
                        SportsApi.VUASANCO_API_URL = "$newDomain/api/data/lives/matches"
                        val newRef = "$newDomain/"
                        SportsApi.VUASANCO_REFERER = newRef
                        SportsApi.VUASANCO_ORIGIN = newDomain

                        Log.d("HongTV_Vuasanco", "Updated Dynamic Config: Domain=$newDomain, Ref=$newRef")

                        c.copy(
                            customApiUrl = SportsApi.VUASANCO_API_URL,
                            originOverride = newDomain,
                            refererOverride = newRef
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Vuasanco", "Failed to resolve redirector $redirectorUrl: ${e.message}")
            return null
        }
    }


    private fun fetchSaokeDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = "https://live-saoke.mediastation.live/?url=live"
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val finalUrl = response.request.url.toString().trimEnd(*charArrayOf())

                    val newDomain = try {
                        val uri = URI(finalUrl)
                        if (uri.host != null) {
                            "${uri.scheme}://${uri.host}"
                        } else {
                            finalUrl
                        }
                    } catch (e: Exception) {
                        finalUrl
                    }

                    if (newDomain.isNotEmpty() && !newDomain.contains("default") && !newDomain.contains("parking")) {
                        SportsApi.SAOKE_WEB_DOMAIN = newDomain
                        val newRef = "$newDomain/"

                        c.copy(
                            originOverride = newDomain,
                            refererOverride = newRef
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Saoke", "Failed to resolve redirector $redirectorUrl: ${e.message}")
            return null
        }
    }


    private fun fetchGavang33DynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = "https://gavang33.live"
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                val finalUrl = response.request.url.toString()
                if (response.isSuccessful) {
                    val trimmed = finalUrl.trimEnd(*charArrayOf())
                    val newDomain = try {
                        val uri = URI(trimmed)
                        if (uri.host != null) {
                            "${uri.scheme}://${uri.host}"
                        } else {
                            trimmed
                        }
                    } catch (e: Exception) {
                        trimmed
                    }

                    if (newDomain.isNotEmpty() && !newDomain.contains("default") && !newDomain.contains("parking")) {
                        SportsApi.GAVANG33_ORIGIN = newDomain
                        SportsApi.GAVANG33_REFERER = if (trimmed.endsWith("/")) trimmed else "$trimmed/"
                        c.copy(
                            originOverride = newDomain,
                            refererOverride = SportsApi.GAVANG33_REFERER
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Gavang33", "Failed to resolve redirector $redirectorUrl: ${e.message}")
            return null
        }
    }



    private fun fetchChuoiChienDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = "https://active.chuoichientv.xyz/?domain=cctv"
        try {
            val noRedirectClient = client.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            val response = noRedirectClient.newCall(request).execute()
            return response.use { res ->
                val locationHeader = res.header("Location")
                if (locationHeader != null) {
                    val trimmedLocation = locationHeader.trimEnd(*charArrayOf())
                    val uri = java.net.URI(trimmedLocation)
                    val host = uri.host
                    if (host != null) {
                        val newOrigin = "${uri.scheme}://$host"
                        val newReferer = "$newOrigin/"

                        SportsApi.CHUOICHIEN_API_ORIGIN = newOrigin
                        SportsApi.CHUOICHIEN_API_REFERER = newReferer

                        c.copy(
                            originOverride = newOrigin,
                            refererOverride = newReferer
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            return null
        }
    }




    private fun performBiaomFallback(userAgent: String) {
        val fallbackBase = ""
        val fallbackUrl = "$fallbackBase/live"
        try {
            val request = Request.Builder()
                .url(fallbackUrl)
                .header("User-Agent", userAgent)
                .header("Origin", fallbackBase)
                .header("Referer", "$fallbackBase/")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body.string()
                    val fallbackMatches = repository.parseBiaom(html)
                    Log.d("Biaom_Fallback", "Fallback successful, found ${fallbackMatches.size} matches")
                    updateMatchesForSource("Biaom", fallbackMatches)
                } else {
                    Log.e("Biaom_Fallback", "Fallback failed with code ${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.e("Biaom_Fallback", "Fallback exception: ${e.message}")
        }
    }

    private fun fetchBiaomDynamicConfig(c: SourceConfig): SourceConfig {
        val redirector = "https://dk.keodinh.net/go/biaomtv"
        val fallback = ""
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(false)
                .build()

            val request = Request.Builder()
                .url(redirector)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            val response = reusedClient.newCall(request).execute()
            return response.use { res ->
                val locationHeader = res.header("Location")
                val resolvedDomain = locationHeader?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() } ?: fallback
                SportsApi.BIAOM_ORIGIN = resolvedDomain
                SportsApi.BIAOM_REFERER = "$resolvedDomain/"

                c.copy(
                    customApiUrl = "$resolvedDomain/live",
                    originOverride = resolvedDomain,
                    refererOverride = "$resolvedDomain/"
                )
            }
        } catch (e: Exception) {
            SportsApi.BIAOM_ORIGIN = fallback
            SportsApi.BIAOM_REFERER = "$fallback/"

            return c.copy(
                customApiUrl = "$fallback/live",
                originOverride = fallback,
                refererOverride = "$fallback/"
            )
        }
    }

    private fun fetchGavangDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = ""
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8")
                .build()

            val response = reusedClient.newCall(request).execute()
            return response.use { res ->

                val finalUrl = res.request.url.toString().trimEnd(*charArrayOf())
                val uri = java.net.URI(finalUrl)
                val resolvedOrigin = "${uri.scheme}://${uri.host}"

                if (resolvedOrigin.isEmpty() || resolvedOrigin.contains("bit.ly")) {
                    return null
                }

                SportsApi.GAVANG_ORIGIN = resolvedOrigin
                SportsApi.GAVANG_REFERER = "$resolvedOrigin/"

                c.copy(
                    originOverride = resolvedOrigin,
                    refererOverride = "$resolvedOrigin/"
                )
            }
        } catch (e: Exception) {
            Log.e("Gavang_Config", "Failed to fetch dynamic domain: ${e.message}")
            return null
        }
    }

    private fun fetchS8DynamicConfig(c: SourceConfig): SourceConfig? {
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .build()

            val request = Request.Builder()
                .url("https://s8tv.live")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36")
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val finalUrl = response.request.url.toString().trimEnd(*charArrayOf())

                    val newDomain = if (finalUrl.contains("://")) {
                        val uri = java.net.URI(finalUrl)
                        "${uri.scheme}://${uri.host}"
                    } else {
                        finalUrl
                    }

                    if (newDomain.isNotEmpty()) {
                        SportsApi.S8_ORIGIN = newDomain
                        SportsApi.S8_REFERER = if (finalUrl.endsWith("/")) finalUrl else "$finalUrl/"

                        c.copy(
                            customApiUrl = "$newDomain/api/fixtures/base",
                            originOverride = newDomain,
                            refererOverride = SportsApi.S8_REFERER,
                            defaultUserAgent = "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36"
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            return null
        }
    }

}
