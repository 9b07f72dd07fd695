/*
 * Turns console messages from injected page scripts into stream choices. Tagged stream URLs and
 * token JSON become entries in the shared label-to-URL map, and one URL is picked as the extracted
 * stream. Both branches prefer FHD: a new URL replaces the current choice only when none is set,
 * or when it is FHD and the current one is not. After an FHD choice, or any choice in the first
 * branch, the extracting flag is cleared half a second later on the WebView's thread.
 */
package com.example.hongtv

import androidx.compose.runtime.snapshots.SnapshotStateMap

class ConsoleStreamChromeClient(
    private val discoveredStreams: SnapshotStateMap<String, String>,
    private val webView: android.webkit.WebView,
    private val extractedStreamUrl: androidx.compose.runtime.MutableState<String?>,
    private val isExtracting: androidx.compose.runtime.MutableState<Boolean>
) : android.webkit.WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
        val msg = consoleMessage?.message() ?: ""
        if (msg.startsWith("STREAM_FOUND:")) {
            var foundUrl = msg.substringAfter("STREAM_FOUND:").trim()
            if (foundUrl.startsWith("//")) foundUrl = "https:$foundUrl"
            val foundUrlLower = foundUrl.lowercase()
            // Only playlist or FLV links pass, matched at the end or just before a query, e.g.
            // a.flv?k=1; URLs that contain ajax or .ts, or end in .mp4, are dropped.
            if ((foundUrlLower.endsWith(".m3u8") || foundUrlLower.contains(".m3u8?") || foundUrlLower.endsWith(".flv") || foundUrlLower.contains(".flv?")) && !foundUrlLower.contains("ajax") && !foundUrl.contains(".ts") && !foundUrl.endsWith(".mp4")) {
                // A URL already stored under any label is ignored, so repeated messages add
                // nothing.
                if (discoveredStreams.containsValue(foundUrl)) return true
                val isFHD = foundUrlLower.contains("fhd")
                val isFLV = foundUrlLower.contains(".flv")
                val isM3U8 = foundUrlLower.contains("m3u8")
                val baseLabel = if (isFHD) "FHD" else if (isFLV) "FLV" else if (isM3U8) "M3U8" else "HD"
                var finalLabel = baseLabel
                var counter = 1
                // Labels are numbered on collision: a second FHD URL is stored as FHD 2, a third
                // as FHD 3.
                while (discoveredStreams.containsKey(finalLabel)) { counter++; finalLabel = "$baseLabel $counter" }
                discoveredStreams[finalLabel] = foundUrl
                val currentUrl = extractedStreamUrl.value
                // The current choice is kept unless none is set, or this URL is FHD and the
                // current one is not; the URL stays in the map either way.
                if (currentUrl != null && (!isFHD || currentUrl.contains("fhd", ignoreCase = true))) return true
                extractedStreamUrl.value = foundUrl
                if (isFHD || isFLV || isM3U8) {
                    webView.postDelayed({
                        if (isExtracting.value) isExtracting.value = false
                    }, 500)
                }
            }
        } else if (msg.startsWith("TOKEN_JSON_FOUND:")) {
            // Malformed JSON is swallowed, so the message changes nothing.
            try {
                val blvJson = org.json.JSONObject(msg.substringAfter("TOKEN_JSON_FOUND:"))
                // Token fields are read from a data object, else from a value object, else from
                // the top level.
                val dataObj = blvJson.optJSONObject("data") ?: blvJson.optJSONObject("value") ?: blvJson
                var token = dataObj.optString("wsSecret")
                if (token.isEmpty()) token = dataObj.optString("token")
                val wsTime = dataObj.optString("wsTime")
                val streamUrl = dataObj.optString("streamUrl")
                if (streamUrl.isNotEmpty()) {
                    // With a token, wsSecret and wsTime are appended as a query; an empty wsTime
                    // still yields wsTime=.
                    val finalUrl = if (token.isNotEmpty()) "$streamUrl?wsSecret=$token&wsTime=$wsTime" else streamUrl
                    val lower = finalUrl.lowercase()
                    val isFHD = lower.contains("fhd")
                    val baseLabel = if (isFHD) "FHD" else "HD"
                    // Unlike the first branch, the label is not numbered, so a later URL of the
                    // same quality overwrites the earlier entry.
                    discoveredStreams[baseLabel] = finalUrl
                    val currentUrl = extractedStreamUrl.value
                    if (currentUrl != null && (!isFHD || currentUrl.contains("fhd", ignoreCase = true))) return true
                    extractedStreamUrl.value = finalUrl
                    if (isFHD) {
                        webView.postDelayed({
                            if (isExtracting.value) isExtracting.value = false
                        }, 500)
                    }
                }
            } catch (e: Exception) {}
        }
        // Returning true reports every message as handled, tagged or not.
        return true
    }
}
