/*
 * Resolves one stream URL to a playable m3u8 or flv link and records it in a shared name-to-URL
 * map under finalName. A URL that already looks like a video link is stored directly. Any other
 * URL is fetched with the given user agent and target.element as Referer, and the response is
 * searched for a link, either in a JSON object or by regex in text. Both paths write through the
 * same check while locked on streamMap, so other code sharing the map must lock on that same
 * object.
 */
package com.example.hongtv.viewmodel

import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.json.JSONObject

internal class XoilacStreamFetcher(
    private val streamUrl: String,
    private val streamMap: MutableMap<String, String>,
    private val model: MainViewModel,
    private val ua: String,
    private val target: Ref.ObjectRef<String>,
    private val finalName: String
) {
    fun run() {
        val lowerUrl = streamUrl.lowercase()
        // Accepts a path ending in .m3u8 or .flv, or one followed by a query, e.g. a.m3u8?token=1;
        // a URL containing "ajax" is rejected below even with such an extension.
        val isVideo = lowerUrl.endsWith(".m3u8") || lowerUrl.contains(".m3u8?") || lowerUrl.endsWith(".flv") || lowerUrl.contains(".flv?")
        if (isVideo && !lowerUrl.contains("ajax")) {
            synchronized(streamMap) {
                // A name is never overwritten and a URL already stored under any name is not added
                // again, so the first writer for finalName wins.
                if (!streamMap.containsValue(streamUrl) && !streamMap.containsKey(finalName)) {
                    streamMap[finalName] = streamUrl
                }
            }
        } else {
            // Not a direct stream: fetch it and look for an embedded m3u8/flv link
            try {
                // Any failure here is swallowed and leaves the map unchanged.
                val resReq = Request.Builder()
                    .url(streamUrl)
                    .header("User-Agent", ua)
                    .header("Referer", target.element)
                    .build()
                // execute() blocks the calling thread, so run must not be called on the main
                // thread; use closes the response.
                model.client.newCall(resReq).execute().use { res ->
                    if (res.isSuccessful) {
                        val bodyStr = res.body.string()
                        var foundLink: String? = null
                        // optString returns an empty string for a missing key, so ifEmpty falls
                        // through link, then url, then stream; a parse failure leaves foundLink
                        // null.
                        if (bodyStr.trim().startsWith("{")) {
                            try {
                                val json = JSONObject(bodyStr)
                                foundLink = json.optString("link")
                                    .ifEmpty { json.optString("url") }
                                    .ifEmpty { json.optString("stream") }
                            } catch (_: Exception) {}
                        } else {
                            val regexVideo =
                                Regex("""["'](https?[:/]+[^"']+\.(?:m3u8|flv)[^"']*)["']""")
                            // Fallback for plain-text bodies: a bare URL that ends the trimmed
                            // body, stopping at whitespace, quotes or angle brackets.
                            val regexVideoAtEnd =
                                Regex("""(https?[:/]+[^\s"'<>]+?\.(?:m3u8|flv)[^\s"'<>]*)$""")
                            foundLink = regexVideo.find(bodyStr)?.groupValues?.get(1)
                                ?: regexVideoAtEnd.find(bodyStr.trim())?.groupValues?.get(1)
                        }
                        if (foundLink != null) {
                            // Escaped slashes become plain ones, and the link must pass the same
                            // video and ajax checks as a direct URL before it is stored.
                            val decodedStream = foundLink.replace("\\/", "/")
                            val lowerLink = decodedStream.lowercase()
                            val isLinkVideo =
                                lowerLink.endsWith(".m3u8") || lowerLink.contains(".m3u8?") || lowerLink.endsWith(".flv") || lowerLink.contains(".flv?")
                            if (isLinkVideo && !lowerLink.contains("ajax")) {
                                synchronized(streamMap) {
                                    if (!streamMap.containsValue(decodedStream) && !streamMap.containsKey(
                                            finalName
                                        )
                                    ) {
                                        streamMap[finalName] = decodedStream
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }
}
