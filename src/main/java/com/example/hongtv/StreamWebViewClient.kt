/*
 * Drives a WebView that loads a video page so it can find the page's HLS playlist and track
 * playback. Every resource request goes through shouldInterceptRequest. It turns segment requests
 * into a playlist URL handed to onStreamFound, lets the target page load normally, and blanks
 * requests that match an ad keyword. When a page finishes loading, onPageFinished injects a
 * script. The script resumes at initialPosition, logs playback time to the console, auto-hides
 * player controls and exposes play and seek helpers on window.
 */
package com.example.hongtv

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/**
 * targetUrl is matched as a case-insensitive substring of request URLs. adKeywords are compared
 * against the lowercased URL, so only lowercase keywords can match. initialPosition is in
 * milliseconds. isInteractingState is read each time a page finishes, to decide on focus.
 */
class StreamWebViewClient(
    private val targetUrl: String,
    private val adKeywords: List<String>,
    private val onStreamFound: (String) -> Unit,
    private val initialPosition: Long,
    private val isInteractingState: MutableState<Boolean>
) : WebViewClient() {

    /**
     * Any certificate error cancels that load instead of proceeding, so pages with invalid
     * certificates are not shown.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    /**
     * Called off the UI thread for every resource request, not only the main page, so the checks
     * below see segments, scripts and ads alike. Segment detection runs first, so a segment URL
     * that also contains targetUrl is still caught.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val reqUrl = request?.url?.toString() ?: ""
        val reqLower = reqUrl.lowercase()

        // A segment request reveals the stream; derive its playlist URL and stop the page
        if ((reqLower.contains("opstream") || reqLower.contains("/hls/") || reqLower.contains(".m3u8")) && reqLower.contains(".ts")) {
            val refinedM3u8 = if (reqUrl.contains("/hls/")) {
                val baseStream = reqUrl.substringBefore("/hls/").substringBeforeLast("/")
                "$baseStream/index.m3u8"
            } else {
                reqUrl.substringBeforeLast("/") + "/index.m3u8"
            }
            
            // WebView methods must run on its UI thread, so stopping the page and reporting the
            // URL are posted there. Every matching segment request posts its own call, so
            // onStreamFound can run more than once before loading stops.
            view?.post {
                view.stopLoading()
                onStreamFound(refinedM3u8)
            }
            // A response with no body means the page never fetches the segment itself.
            return WebResourceResponse("text/plain", "UTF-8", null)
        }

        // The target page, and any URL containing it, loads through the default path by returning
        // null. This check runs before the ad filter, so a target URL that happens to contain an
        // ad keyword is not blocked.
        if (reqUrl.lowercase().contains(targetUrl.lowercase())) {
            return null
        }

        // Ad requests get the same bodiless response as segments, so nothing from those URLs
        // reaches the page.
        val isAd = adKeywords.any { reqUrl.lowercase().contains(it) }
        if (isAd) return WebResourceResponse("text/plain", "UTF-8", null)

        // Everything else gets the default handling.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Runs for each finished page load: injects the monitoring script, then takes focus if the
     * interaction state says so.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // The value is written into the script as a literal in whole seconds. For example, 125400
        // ms becomes 125 and the fraction is dropped.
        val targetSeconds = initialPosition / 1000

        // Every 2 seconds the script finds the first video in the page or in any same-origin
        // iframe; cross-origin frames throw and are skipped. If the target exceeds 5 seconds and
        // the duration is known, it seeks once, then waits until playback is within 15 seconds of
        // the target before reporting; otherwise it reports at once. Reports are logged as
        // TIME_UPDATE:<ms>:<duration ms> only when the whole second changes. Duration is 0 when
        // unknown or infinite, so 125.7 s of 3600.2 s logs TIME_UPDATE:125000:3600200. Each tick
        // also clicks known close buttons and buttons containing an agreement phrase.
        val progressJs = """
                                (function() {
                                    let hasSeeked = false;
                                    let seekAttempted = false;
                                    let lastReportedTime = -1;
                                    let hideTimer;

                                    const setControlsVisibility = (show) => {
                                        const selectors = [
                                            '.vjs-control-bar', '.vjs-big-play-button', 
                                            '.art-control', '.plyr__controls', 
                                            '.fluid_controls_container', '.jw-controls',
                                            '.art-video-player .art-mask'
                                        ];
                                        selectors.forEach(s => {
                                            try {
                                                const els = document.querySelectorAll(s);
                                                els.forEach(el => {
                                                    el.style.transition = 'opacity 0.3s';
                                                    el.style.opacity = show ? '1' : '0';
                                                    el.style.visibility = show ? 'visible' : 'hidden';
                                                });
                                            } catch(e) {}
                                        });
                                    };

                                    const resetHideTimer = () => {
                                        setControlsVisibility(true);
                                        clearTimeout(hideTimer);
                                        hideTimer = setTimeout(() => setControlsVisibility(false), 3000);
                                    };

                                        window.resetHideTimer = resetHideTimer;

                                        const toggleVideo = (doc) => {
                                            let v = doc.querySelector('video');
                                            if (v) { if (v.paused) v.play(); else v.pause(); return true; }
                                            const iframes = doc.querySelectorAll('iframe');
                                            for (let i = 0; i < iframes.length; i++) {
                                                try { if (toggleVideo(iframes[i].contentDocument || iframes[i].contentWindow.document)) return true; } catch (e) {}
                                            }
                                            return false;
                                        };
                                        window.toggleVideo = toggleVideo;

                                        const seekVideo = (doc, delta) => {
                                            let v = doc.querySelector('video');
                                            if (v) { v.currentTime += delta; return true; }
                                            const iframes = doc.querySelectorAll('iframe');
                                            for (let i = 0; i < iframes.length; i++) {
                                                try { if (seekVideo(iframes[i].contentDocument || iframes[i].contentWindow.document, delta)) return true; } catch (e) {}
                                            }
                                            return false;
                                        };
                                        window.seekVideo = seekVideo;

                                        document.addEventListener('keydown', resetHideTimer);
                                    document.addEventListener('mousedown', resetHideTimer);
                                    resetHideTimer();
                                    
                                    const findVideo = (doc) => {
                                        try {
                                            let v = doc.querySelector('video');
                                            if (v) return v;
                                            const iframes = doc.querySelectorAll('iframe');
                                            for (let i = 0; i < iframes.length; i++) {
                                                try {
                                                    const subV = findVideo(iframes[i].contentDocument || iframes[i].contentWindow.document);
                                                    if (subV) return subV;
                                                } catch (e) {}
                                            }
                                        } catch (e) {}
                                        return null;
                                    };

                                    const monitor = () => {
                                        const v = findVideo(document);
                                        if (v) {
                                            if (!hasSeeked && !seekAttempted && $targetSeconds > 5 && v.duration > 0) {
                                                v.currentTime = $targetSeconds;
                                                seekAttempted = true;
                                                return;
                                            }
                                            
                                            if (seekAttempted && !hasSeeked) {
                                                if (Math.abs(v.currentTime - $targetSeconds) < 15) {
                                                    hasSeeked = true;
                                                }
                                                return;
                                            }

                                            if (hasSeeked || $targetSeconds <= 5) {
                                                const cur = Math.floor(v.currentTime);
                                                if (cur !== lastReportedTime) {
                                                    lastReportedTime = cur;
                                                    const dur = v.duration > 0 && v.duration !== Infinity ? Math.floor(v.duration * 1000) : 0;
                                                    console.log('TIME_UPDATE:' + (cur * 1000) + ':' + dur);
                                                }
                                            }
                                        }
                                        
                                        const badSels = [".fancybox-close", ".modal-close", ".close-modal", "#onesignal-popover-container", ".ads-close"];
                                        badSels.forEach(s => { const el = document.querySelector(s); if (el) el.click(); });
                                        
                                        const agreeTerms = ["đồng ý", "đã hiểu", "accept", "xem tiếp", "tiếp tục"];
                                        const btns = document.querySelectorAll('button, a, div[role="button"]');
                                        btns.forEach(b => {
                                            const txt = b.innerText ? b.innerText.toLowerCase() : "";
                                            if (agreeTerms.some(t => txt.includes(t))) {
                                                b.click();
                                            }
                                        });
                                    };
                                    setInterval(monitor, 2000);
                                })();
                            """.trimIndent()
        // The script also shows player controls on any key or mouse press and hides them 3 seconds
        // later. It puts resetHideTimer, toggleVideo and seekVideo on window, so script evaluated
        // later can call them to pause, resume or move the video by a delta in seconds.
        view?.evaluateJavascript(progressJs, null)

        // Focus is requested only while the interaction state is true, so key presses then reach
        // the page and its keydown handler.
        if (isInteractingState.value) {
            view?.requestFocus()
        }
    }
}
