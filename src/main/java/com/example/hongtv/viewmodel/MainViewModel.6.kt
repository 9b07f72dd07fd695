package com.example.hongtv.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.Match
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.jsoup.Jsoup

class MainViewModel : ViewModel() {

    fun onWebViewFetchFailed(url: String) {
        viewModelScope.launch(Dispatchers.Main) {
            reportWebViewFetchFailure(url, this@MainViewModel)
        }
    }

    /**
     * Returns channel name to stream URL, or null when matchUrl is null, the response is not
     * successful, any exception is thrown, or no link is found.
     */
    suspend fun fetchXoilacStreams(match: Match): Map<String, String>? = withContext(Dispatchers.IO) {
        try {
            val baseDomain = getLatestXoilacWebDomain()
            val userAgent = "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36"

            var targetUrl = match.matchUrl ?: return@withContext null

            try {
                val parsedTarget = URI(targetUrl)
                val parsedBase = URI(baseDomain)
                
                if (parsedTarget.host != null && parsedBase.host != null && parsedTarget.host != parsedBase.host) {
                    if (parsedTarget.host?.contains("xoilac") == true || parsedTarget.host?.contains("xlz") == true) {
                        // Moves a match URL on another xoilac/xlz host onto the host of the latest
                        // domain; if either URI fails to parse, targetUrl stays as given.
                        targetUrl = targetUrl.replace(parsedTarget.host, parsedBase.host)
                    }
                }
            } catch (e: Exception) {}
            
            // Gom kết quả theo thứ tự chèn, dùng map đồng bộ để ghi an toàn từ nhiều luồng.
            val allStreamLinks = Collections.synchronizedMap(mutableMapOf<String, String>())

            var targetDomain = baseDomain
            try {
                val parsedUri = URI(targetUrl)
                targetDomain = "${parsedUri.scheme}://${parsedUri.host}"
            } catch (e: Exception) {}
            
            val refererUrl = if (targetDomain.endsWith("/")) targetDomain else "$targetDomain/"
            
            val request = Request.Builder()
                .url(targetUrl)
                .header("User-Agent", userAgent)
                .header("Referer", refererUrl)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body.string()
                    // Uses the URL after redirects, so liveDomain follows the host that actually
                    // served the page.
                    val actualUrl = response.request.url.toString()

                    val parsedUri = URI(actualUrl)
                    val liveDomain = "${parsedUri.scheme}://${parsedUri.host}"
                    
                    val doc = Jsoup.parse(html)
                    
                    // Phương án 1: Dò theo nút player-link (hỗ trợ trang có nút)
                    val playerLinks = doc.select("#tv_links a.player-link")
                    // Maps data-link to channel name; if a data-link repeats, the last channel
                    // wins.
                    val requestOrder = playerLinks.mapNotNull { element ->
                        val channel = element.ownText().trim().ifEmpty { element.text().trim() }
                        val dataLink = element.attr("data-link")

                        if (channel.isNotEmpty() && dataLink.isNotEmpty()) {
                            dataLink to channel
                        } else null
                    }.toMap()
                    
                    // coroutineScope returns only after every coroutine started inside it
                    // finishes, so these links are in before the list_stream pass.
                    coroutineScope {
                        parseXoilacPlayerLinks(playerLinks, liveDomain, client, userAgent, targetUrl, allStreamLinks)
                    }
                    
                    // Phương án 2: Dò theo biến list_stream trong mã JavaScript của trang
                    val scripts = doc.select("script")
                    for (script in scripts) {
                        val scriptText = script.data()
                        if (scriptText.contains("list_stream")) {
                            // The lazy match stops at the first "]];", so only the first
                            // list_stream array in each script is read.
                            val regex = "var\\s+list_stream\\s*=\\s*(\\[\\[.*?]]);".toRegex(RegexOption.DOT_MATCHES_ALL)
                            val match = regex.find(scriptText)
                            if (match != null) {
                                val streamArrayStr = match.groupValues[1]
                                // A list_stream that is not valid JSON is skipped, keeping links
                                // already found.
                                try {
                                    val streamArray = JSONArray(streamArrayStr)
                                    coroutineScope {
                                        loadXoilacListStreams(streamArray, requestOrder, allStreamLinks, client, userAgent, targetUrl)
                                    }
                                } catch (e: Exception) {}
                            }
                        }
                    }

                    // Phương án 3: Extract direct fallback URLs via Regex
                    if (allStreamLinks.isEmpty()) {
                        val pageText = html
                        val m3u8Regex = "[\"'](https?[:/]+[^\"']+\\.(?:m3u8|flv)[^\"']*)[\"']".toRegex()
                        // Takes the first quoted http(s) .m3u8 or .flv URL, turning JSON "\/" into
                        // "/" and skipping any URL containing "ajax".
                        val fallbackUrl = m3u8Regex.findAll(pageText)
                            .map { it.groupValues[1].replace("\\/", "/") }
                            .firstOrNull { url ->
                                val lowercaseUrl = url.lowercase()
                                (lowercaseUrl.endsWith(".m3u8") || lowercaseUrl.contains(".m3u8?") ||
                                 lowercaseUrl.endsWith(".flv") || lowercaseUrl.contains(".flv?")) &&
                                !lowercaseUrl.contains("ajax")
                            }
                        
                        if (fallbackUrl != null) {
                            allStreamLinks["Server Dự Phòng"] = fallbackUrl
                        }
                    }
                    
                    // Returns a plain copy of the synchronized map.
                    return@withContext if (allStreamLinks.isNotEmpty()) allStreamLinks.toMap() else null
                }
            }
        } catch (e: Exception) {
            null
        }
        null
    }

}
