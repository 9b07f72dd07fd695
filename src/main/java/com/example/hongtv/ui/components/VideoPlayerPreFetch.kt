package com.example.hongtv.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.hongtv.model.TvChannel
import com.example.hongtv.network.SportsApi
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun preFetchStreamHeaders(
    finalUrl: Ref.ObjectRef<String>,
    tvChannel: TvChannel?,
    baseClient: OkHttpClient,
    currentSource: MutableState<String?>,
    currentMatchUrl: MutableState<String?>,
    detectedMimeType: Ref.ObjectRef<String?>
) {
    val isXoilac = currentSource.value?.contains("XOILAC", ignoreCase = true) == true ||
            finalUrl.element.contains(Regex("(?i)xlz|felnorastreamvault|streamvault|livecdn|streamhaul|quickscoreboardz|domaincdn|domainkqt|saoke|/live/"))
    val isSaoke = currentSource.value?.contains("SAOKE", ignoreCase = true) == true ||
            finalUrl.element.contains("saoke") || finalUrl.element.contains("mediastation")
    val isVuasanco = currentSource.value?.contains("VUASANCO", ignoreCase = true) == true ||
            finalUrl.element.contains("vuasanco")
    val isXoiche = currentSource.value?.contains("XOICHE", ignoreCase = true) == true ||
            finalUrl.element.contains("xoiche")

    // Network pre-fetch for HTTP redirects and headers; direct .m3u8/.mpd/.flv links
    // are only pre-fetched for the sources above
    val needsPreFetch = !finalUrl.element.lowercase().contains(".m3u8") &&
            !finalUrl.element.lowercase().contains(".mpd") &&
            !finalUrl.element.lowercase().contains(".flv") &&
            (finalUrl.element.contains("vmttv.dpdns.org") ||
            finalUrl.element.contains("freem3u.xyz") ||
            finalUrl.element.contains("s8tv.live") ||
            finalUrl.element.contains("socolive") ||
            finalUrl.element.contains("redirect"))

    if (isXoilac || isSaoke || isVuasanco || isXoiche || needsPreFetch) {
        try {
            val userAgent = tvChannel?.userAgent ?: SportsApi.getUserAgentForSource(currentSource.value, finalUrl.element)
            val prefetchReferer = SportsApi.getRefererForSource(currentSource.value, currentMatchUrl.value, finalUrl.element)
            val prefetchOrigin = SportsApi.getOriginForSource(currentSource.value, finalUrl.element, prefetchReferer)

            if (isXoilac || isSaoke || isVuasanco || isXoiche) {
                val tag = when {
                    isSaoke -> "HongTV_Saoke"
                    isVuasanco -> "HongTV_Vuasanco"
                    isXoiche -> "HongTV_Xoiche"
                    else -> "HongTV_Xoilac"
                }
                Log.d(tag, "PRE-FETCH HEADERS -> URL: ${finalUrl.element}")
                Log.d(tag, "  - Referer: $prefetchReferer")
                Log.d(tag, "  - Origin: $prefetchOrigin")
                Log.d(tag, "  - UA: $userAgent")
            }

            val request = Request.Builder()
                .url(finalUrl.element)
                .header("User-Agent", userAgent)
                .apply {
                    if (prefetchReferer.isNotEmpty()) header("Referer", prefetchReferer)
                    if (prefetchOrigin != null) header("Origin", prefetchOrigin)
                }
                .build()

            baseClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val actualUrl = response.request.url.toString()
                    val contentType = response.header("Content-Type")?.lowercase()

                    if (actualUrl != finalUrl.element) {
                        Log.d("HongTV_Player", "Redirected to: $actualUrl")
                        finalUrl.element = actualUrl
                    }

                    // MIME detection from Content-Type
                    detectedMimeType.element = when {
                        contentType?.contains("mpegurl") == true || contentType?.contains("m3u8") == true -> "application/x-mpegURL"
                        contentType?.contains("dash+xml") == true -> "application/dash+xml"
                        contentType?.contains("video/x-flv") == true -> "video/x-flv"
                        else -> null
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Player", "Pre-fetch failed: ${e.message}")
        }
    }
}
