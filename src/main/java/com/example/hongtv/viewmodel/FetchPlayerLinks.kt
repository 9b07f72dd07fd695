/*
 * Resolves each scraped player link to a direct .m3u8 or .flv stream URL and records it in
 * streamMap under the link's visible name. Each element gets its own async job on the IO
 * dispatcher, started in the receiver scope. The function does not await these jobs, so it can
 * return before they finish, and the caller's scope decides when streamMap is complete. Each job
 * first queries the AJAX channel endpoint using data-link, then falls back to fetching the href
 * page if no entry exists yet. target.element is read as each request's Referer.
 */
package com.example.hongtv.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.Request
import org.jsoup.select.Elements

suspend fun CoroutineScope.fetchPlayerLinks(
    playerLinks: Elements,
    currentDomain: String,
    model: MainViewModel,
    ua: String,
    target: Ref.ObjectRef<String>,
    streamMap: MutableMap<String, String>
) {
    playerLinks.forEach { elem ->
        val name = elem.ownText().trim().ifEmpty { elem.text().trim() }
        val dataLink = elem.attr("data-link")
        val hrefLink = elem.attr("href")
        
        // Every failure is swallowed by the try blocks inside, so a bad link only leaves its name
        // out of streamMap.
        async(Dispatchers.IO) {
            // Thử lấy qua data-link AJAX trước
            if (dataLink.isNotEmpty()) {
                try {
                    val ajaxUrl = "$currentDomain/ajax/chanel/$dataLink"
                    val ajaxRequest = Request.Builder()
                        .url(ajaxUrl)
                        .header("User-Agent", ua)
                        .header("Referer", target.element)
                        .header("Origin", currentDomain)
                        .header("X-Requested-With", "XMLHttpRequest")
                        .build()
                    // use closes the response after the body is read, including on the early
                    // return below.
                    model.client.newCall(ajaxRequest).execute().use { ajaxResp ->
                        if (ajaxResp.isSuccessful) {
                            val ajaxBody = ajaxResp.body.string()
                            var finalUrl: String? = null
                            
                            if (ajaxBody.trim().startsWith("{")) {
                                try {
                                    val json = org.json.JSONObject(ajaxBody)
                                    // optString returns an empty string for a missing key, so the
                                    // keys link, url and stream are tried in order; if none is
                                    // present, finalUrl is empty and fails the stream check rather
                                    // than being null.
                                    finalUrl = json.optString("link").ifEmpty { json.optString("url").ifEmpty { json.optString("stream") } }
                                } catch (e: Exception) {}
                            } else {
                                // regexVideo takes a quoted URL anywhere in the body; regexVideoAtEnd only
                                // an unquoted URL ending the trimmed body.
                                val regexVideo = Regex("""["'](https?[:/]+[^"']+\.(?:m3u8|flv)[^"']*)["']""")
                                val regexVideoAtEnd = Regex("""(https?[:/]+[^\s"'<>]+?\.(?:m3u8|flv)[^\s"'<>]*)$""")
                                finalUrl = regexVideo.find(ajaxBody)?.groupValues?.get(1)
                                if (finalUrl == null) finalUrl = regexVideoAtEnd.find(ajaxBody.trim())?.groupValues?.get(1)
                            }

                            if (finalUrl != null) {
                                val cleanUrl = finalUrl.replace("\\/", "/")
                                val lowerUrl = cleanUrl.lowercase()
                                // Accepts .m3u8 or .flv at the end or before a query;
                                // ...live.m3u8?t=1 passes, while ...live.m3u8x does not.
                                val isStream = (lowerUrl.endsWith(".m3u8") || lowerUrl.contains(".m3u8?") || lowerUrl.endsWith(".flv") || lowerUrl.contains(".flv?"))
                                if (isStream && !lowerUrl.contains("ajax")) {
                                    synchronized(streamMap) { streamMap[name] = cleanUrl }
                                    // This exits only the use block; the href fallback is then
                                    // skipped because streamMap now contains this name.
                                    return@use 
                                }
                            }
                        }
                    }
                } catch (e: Exception) {}
            }

            // Nếu AJAX không chạy được, thử mở trang link
            if (!streamMap.containsKey(name) && hrefLink.isNotEmpty()) {
                try {
                    val fullHref = if (hrefLink.startsWith("http")) hrefLink else "$currentDomain${if (hrefLink.startsWith("/")) "" else "/"}$hrefLink"
                    // This page request sends only User-Agent and Referer, without the AJAX
                    // headers.
                    model.client.newCall(Request.Builder().url(fullHref).header("User-Agent", ua).header("Referer", target.element).build()).execute().use { linkResp ->
                        if (linkResp.isSuccessful) {
                            val linkBody = linkResp.body.string()
                            var finalUrl: String? = null

                            if (linkBody.trim().startsWith("{")) {
                                try {
                                    val json = org.json.JSONObject(linkBody)
                                    finalUrl = json.optString("link").ifEmpty { json.optString("url").ifEmpty { json.optString("stream") } }
                                } catch (e: Exception) {}
                            } else {
                                val regexVideo = Regex("""["'](https?[:/]+[^"']+\.(?:m3u8|flv)[^"']*)["']""")
                                val regexVideoAtEnd = Regex("""(https?[:/]+[^\s"'<>]+?\.(?:m3u8|flv)[^\s"'<>]*)$""")
                                finalUrl = regexVideo.find(linkBody)?.groupValues?.get(1)
                                if (finalUrl == null) finalUrl = regexVideoAtEnd.find(linkBody.trim())?.groupValues?.get(1)
                            }

                            if (finalUrl != null) {
                                val cleanUrl = finalUrl.replace("\\/", "/")
                                val lowerUrl = cleanUrl.lowercase()
                                val isStream = (lowerUrl.endsWith(".m3u8") || lowerUrl.contains(".m3u8?") || lowerUrl.endsWith(".flv") || lowerUrl.contains(".flv?"))
                                if (isStream && !lowerUrl.contains("ajax")) {
                                    // The lock guards streamMap, which is written by the parallel
                                    // jobs for all the links.
                                    synchronized(streamMap) { streamMap[name] = cleanUrl }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {}
            }
        }
    }
}
