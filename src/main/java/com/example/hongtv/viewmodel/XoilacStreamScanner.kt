/*
 * Walks a JSON array of servers, each itself an array of stream URLs ordered by quality, and
 * resolves every http URL to a playable m3u8 or flv link in a shared name-to-URL map. Each URL is
 * named from linkToNameMap by server index, plus a quality label when the server offers more than
 * one. Every URL is handled in its own coroutine on Dispatchers.IO in the given scope; direct
 * video URLs are stored at once, others are fetched and searched as XoilacStreamFetcher does. run
 * returns right after launching and does not await the Deferred results, so the map fills as the
 * jobs finish.
 */
package com.example.hongtv.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class XoilacStreamScanner(
    private val jsonArr: JSONArray,
    private val linkToNameMap: Map<String, String>,
    private val streamMap: MutableMap<String, String>,
    private val model: MainViewModel,
    private val ua: String,
    private val target: Ref.ObjectRef<String>
) {
    fun run(scope: CoroutineScope) {
        for (i in 0 until jsonArr.length()) {
            // Entries that are not arrays are skipped, but the index still counts, so numbering
            // follows the original position.
            val resArr = jsonArr.optJSONArray(i) ?: continue
            val serverId = i.toString()
            // Names are looked up by the index as a string; a missing entry falls back to a
            // one-based name, e.g. index 2 becomes Server 3.
            val baseName = linkToNameMap[serverId] ?: "Server ${i + 1}"
            for (k in 0 until resArr.length()) {
                val rawStream = resArr.optString(k)
                val decodedStream = rawStream.replace("\\/", "/")
                // Empty or non-URL entries are dropped here, including the empty string optString
                // gives for a null value.
                if (decodedStream.startsWith("http")) {
                    // Position in the server's array sets the label: 0 is SD, 1 HD, 2 FHD, then
                    // Q3, Q4 and so on.
                    val resLabel = when (k) {
                        0 -> "SD"
                        1 -> "HD"
                        2 -> "FHD"
                        else -> "Q$k"
                    }
                    // A single-entry server keeps the bare name; with two entries the second
                    // becomes e.g. Server 1 (HD).
                    val finalName =
                        if (resArr.length() > 1) "$baseName ($resLabel)" else baseName
                    // Variants run concurrently, so when two resolve to the same URL, the name
                    // that keeps it depends on which job finishes first.
                    scope.async(Dispatchers.IO) {
                        val lowerUrl = decodedStream.lowercase()
                        val isVideo =
                            lowerUrl.endsWith(".m3u8") || lowerUrl.contains(".m3u8?") || lowerUrl.endsWith(".flv") || lowerUrl.contains(
                                ".flv?"
                            )
                        if (isVideo && !lowerUrl.contains("ajax")) {
                            synchronized(streamMap) {
                                // The first URL stored under a name wins, and a URL already stored
                                // under any name is not added again.
                                if (!streamMap.containsValue(decodedStream) && !streamMap.containsKey(
                                        finalName
                                    )
                                ) {
                                    streamMap[finalName] = decodedStream
                                }
                            }
                        } else {
                            // Not a direct stream: fetch it and look for an embedded m3u8/flv link
                            try {
                                // A failure here drops only this variant.
                                val resReq = Request.Builder()
                                    .url(decodedStream)
                                    .header("User-Agent", ua)
                                    .header("Referer", target.element)
                                    .build()
                                // Blocking call, which is why the job runs on Dispatchers.IO; use
                                // closes the response.
                                model.client.newCall(resReq).execute().use { res ->
                                    if (res.isSuccessful) {
                                        val bodyStr = res.body.string()
                                        var foundLink: String? = null
                                        // JSON bodies are read through link, then url, then
                                        // stream, taking the first non-empty value; a parse
                                        // failure leaves foundLink null.
                                        if (bodyStr.trim().startsWith("{")) {
                                            try {
                                                val json = JSONObject(bodyStr)
                                                foundLink = json.optString("link")
                                                    .ifEmpty { json.optString("url") }
                                                    .ifEmpty { json.optString("stream") }
                                            } catch (_: Exception) {
                                            }
                                        } else {
                                            val regexVideo =
                                                Regex("""["'](https?[:/]+[^"']+\.(?:m3u8|flv)[^"']*)["']""")
                                            // Otherwise a bare URL at the very end of the trimmed
                                            // body is taken, stopping at whitespace, quotes or
                                            // angle brackets.
                                            val regexVideoAtEnd = Regex(
                                                """(https?[:/]+[^\s"'<>]+?\.(?:m3u8|flv)[^\s"'<>]*)$"""
                                            )
                                            foundLink =
                                                regexVideo.find(bodyStr)?.groupValues?.get(1)
                                                    ?: regexVideoAtEnd.find(bodyStr.trim())?.groupValues?.get(
                                                        1
                                                    )
                                        }
                                        if (foundLink != null) {
                                            // The found link is unescaped and must pass the same
                                            // video and ajax checks as a direct URL before it is
                                            // stored.
                                            val decodedLink = foundLink.replace("\\/", "/")
                                            val lowerLink = decodedLink.lowercase()
                                            val isLinkVideo =
                                                lowerLink.endsWith(".m3u8") || lowerLink.contains(".m3u8?") || lowerLink.endsWith(
                                                    ".flv"
                                                ) || lowerLink.contains(".flv?")
                                            if (isLinkVideo && !lowerLink.contains("ajax")) {
                                                synchronized(streamMap) {
                                                    if (!streamMap.containsValue(decodedLink) && !streamMap.containsKey(
                                                            finalName
                                                        )
                                                    ) {
                                                        streamMap[finalName] = decodedLink
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }
}
