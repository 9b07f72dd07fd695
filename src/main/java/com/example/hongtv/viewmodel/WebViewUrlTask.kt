/*
 * Publishes url to the view model's _webViewFetcherUrl state.
 */
package com.example.hongtv.viewmodel

internal class WebViewUrlTask(
    private val model: MainViewModel,
    private val url: String
) {
    fun publish() {
        model._webViewFetcherUrl.value = url
    }
}
