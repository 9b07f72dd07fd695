/*
 * Writes the URL given at construction into the WebView fetcher slot when run is called;
 * constructing an instance has no effect.
 */
package com.example.hongtv.viewmodel

/**
 * Gửi URL cho WebView fetcher.
 */
class LoadNextPageRefusedWebViewUrl(private val model: MainViewModel, private val url: String) {

    fun run() {
        // Each call replaces the previous URL, and nothing else happens here.
        model._webViewFetcherUrl.value = url
    }
}
