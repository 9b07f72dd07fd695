/*
 * Finds playable stream URLs for the selected match in two ways, sharing the label map, chosen URL
 * and extracting flag with the console client. It watches network requests: URLs that match an ad
 * keyword get an empty response, and playlist or FLV requests are recorded. When a page finishes,
 * it injects a script that logs STREAM_FOUND and TOKEN_JSON_FOUND lines; those lines reach the app
 * only through a chrome client that parses console messages, such as ConsoleStreamChromeClient.
 * Request handling posts its state changes to the WebView's thread, so the shared Compose state is
 * only changed there.
 */
package com.example.hongtv

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.hongtv.model.Match

class StreamInterceptWebViewClient(
    private val commonAdKeywords: List<String>,
    private val discoveredStreams: SnapshotStateMap<String, String>,
    private val extractedStreamUrl: androidx.compose.runtime.MutableState<String?>,
    private val isExtracting: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedMatch: androidx.compose.runtime.MutableState<Match?>
) : android.webkit.WebViewClient() {
    /**
     * Cancelling aborts any load with a certificate error instead of proceeding.
     */
    override fun onReceivedSslError(view: android.webkit.WebView?, handler: android.webkit.SslErrorHandler?, error: android.net.http.SslError?) {
        handler?.cancel()
    }
    /**
     * WebView calls this off the main thread, which is why the bookkeeping below is posted to the
     * view rather than done inline.
     */
    override fun shouldInterceptRequest(view: android.webkit.WebView?, request: android.webkit.WebResourceRequest?): android.webkit.WebResourceResponse? {
        val reqUrl = request?.url?.toString() ?: ""
        val reqUrlLower = reqUrl.lowercase()
        // Keywords are matched as substrings of the lowercased URL, so they should be given in
        // lowercase.
        val isAd = commonAdKeywords.any { reqUrlLower.contains(it) }
        // A response with no data stream answers the ad request with nothing, so it is never
        // fetched.
        if (isAd) return android.webkit.WebResourceResponse("text/plain", "UTF-8", null)
        // Matches URLs ending in .m3u8 or .flv, or carrying either right before a query, e.g.
        // live/fhd.m3u8?k=1; ajax endpoints are skipped.
        if ((reqUrlLower.endsWith(".m3u8") || reqUrlLower.contains(".m3u8?") || reqUrlLower.endsWith(".flv") || reqUrlLower.contains(".flv?")) && !reqUrlLower.contains("ajax")) {
            // Requests containing .ts are skipped, so segment fetches do not create map entries.
            if (!reqUrlLower.contains(".ts")) {
                // If the view is null the posted block never runs, and the request is recorded
                // nowhere.
                view?.post {
                    // The check runs inside the posted block, so two quick requests for one URL
                    // are both checked on the same thread and only one is stored.
                    if (!discoveredStreams.containsValue(reqUrl)) {
                        val isFHD = reqUrlLower.contains("fhd")
                        // Only FHD and HD labels are used here; an FLV or M3U8 URL without fhd is
                        // stored as HD.
                        val baseLabel = if (isFHD) "FHD" else "HD"
                        var finalLabel = baseLabel
                        var counter = 1
                        // A label already taken gets a number: the third HD URL becomes HD 3.
                        while (discoveredStreams.containsKey(finalLabel)) { counter++; finalLabel = "$baseLabel $counter" }
                        discoveredStreams[finalLabel] = reqUrl
                        val currentUrl = extractedStreamUrl.value
                        // Only replace the current stream when none is set or an FHD one upgrades a non-FHD one
                        if (currentUrl == null || (isFHD && !currentUrl.contains("fhd", ignoreCase = true))) {
                            extractedStreamUrl.value = reqUrl
                            if (isFHD) {
                                // The flag is cleared only if this URL is still the chosen one
                                // when the 500 ms timer fires.
                                view.postDelayed({ if (isExtracting.value && extractedStreamUrl.value == reqUrl) isExtracting.value = false }, 500)
                            }
                        }
                        // Any non-FHD URL starts a 2000 ms timer while extracting. It clears the
                        // flag only if this URL is still chosen then; an FHD URL arriving
                        // meanwhile replaces it and stops the clear.
                        if (!isFHD && isExtracting.value) {
                            view.postDelayed({ if (isExtracting.value && extractedStreamUrl.value == reqUrl) isExtracting.value = false }, 2000)
                        }
                    }
                }
            }
        }
        // The default result is null, so non-ad requests load normally.
        return super.shouldInterceptRequest(view, request)
    }
    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
        // The Boolean is written into the script as the literal true or false, so the S8 scan is
        // chosen in Kotlin before the script runs.
        val isS8Match = selectedMatch.value?.source == "S8"
        val cleanerJs = """
                                        (function() {
                                            const widget = document.querySelector('.livestream_widget');
                                            if (widget && widget.getAttribute('data-blv')) {
                                                console.log('TOKEN_JSON_FOUND:' + widget.getAttribute('data-blv'));
                                            }

                                            if ($isS8Match) {
                                                const scripts = Array.from(document.querySelectorAll('script'));
                                                let found = false;
                                                for (const s of scripts) {
                                                    const text = s.textContent;
                                                    if (text.includes('link_m3u8')) {
                                                        const m3u8Match = text.match(/link_m3u8[\\"]+:[\\"]+(https[^\"]+)/);
                                                        const flvMatch = text.match(/link_flv[\\"]+:[\\"]+(https[^\"]+)/);
                                                        if (m3u8Match) {
                                                            let streamUrl = m3u8Match[1].replace(/\\u0026/g, '&').replace(/\\/g, '');
                                                            if (streamUrl.includes('m3u8')) {
                                                                streamUrl = streamUrl.replace(/txPackageType=ll-hls-cmaf&?/, '').replace(/\?&/, '?').replace(/&$/, '');
                                                                console.log('STREAM_FOUND: ' + streamUrl);
                                                                found = true;
                                                            }
                                                        }
                                                        if (flvMatch) {
                                                            const streamUrl = flvMatch[1].replace(/\\u0026/g, '&').replace(/\\/g, '');
                                                            if (streamUrl.includes('flv')) {
                                                                console.log('STREAM_FOUND: ' + streamUrl);
                                                                found = true;
                                                            }
                                                        }
                                                        if (found) break;
                                                    }
                                                }
                                                if (found) return; 
                                            }
                                            const trigger = () => {
                                                const widget = document.querySelector('.livestream_widget');
                                                if (widget) {
                                                    const blvAttr = widget.getAttribute('data-blv');
                                                    if (blvAttr) {
                                                        try {
                                                            const blvData = JSON.parse(blvAttr);
                                                            if (Array.isArray(blvData)) {
                                                                blvData.forEach(item => {
                                                                    const pcUrl = item.pc_stream_url;
                                                                    if (pcUrl) console.log('STREAM_FOUND: ' + pcUrl);
                                                                });
                                                            }
                                                        } catch (e) {}
                                                    }
                                                }

                                                const v = document.querySelector('video');
                                                if (v) {
                                                    if (v.src && v.src.startsWith('http') && !v.src.startsWith('blob:')) {
                                                        console.log('STREAM_FOUND: ' + v.src);
                                                    }
                                                    if (v.paused) {
                                                        v.muted = true;
                                                        v.play().catch(() => {});
                                                    }
                                                }
                                                
                                                if (!v || v.paused) {
                                                    const overlays = ["#onesignal-popover-container", ".fancybox-close", ".modal-close", ".close-modal"];
                                                    overlays.forEach(sel => {
                                                        const el = document.querySelector(sel);
                                                        if (el) el.click();
                                                    });
                                                    
                                                    const iframes = Array.from(document.querySelectorAll('iframe'));
                                                    for (const iframe of iframes) {
                                                        const src = iframe.src || iframe.getAttribute('data-src');
                                                        if (src && (src.includes('streamc.xyz') || src.includes('amass') || src.includes('hash=') || src.includes('embed'))) {
                                                            console.log('STREAM_FOUND: ' + src);
                                                            break;
                                                        }
                                                    }

                                                    const agreeBtns = Array.from(document.querySelectorAll('button, a, div')).filter(el => {
                                                        const text = el.innerText?.toLowerCase() || "";
                                                        return text === "đồng ý" || text === "đã hiểu" || text === "accept";
                                                    });
                                                    agreeBtns.forEach(btn => btn.click());
                                                }
                                            };
                                            trigger();
                                            setInterval(trigger, 1000);
                                        })();
                                    """.trimIndent()
        // No result callback is passed; everything the script finds comes back only as console
        // lines.
        view?.evaluateJavascript(cleanerJs, null)
    }
}
