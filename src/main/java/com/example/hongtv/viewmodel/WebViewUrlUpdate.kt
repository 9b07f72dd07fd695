/*
 * Stores the given URL, or null, into the view model's web-view fetcher URL state.
 */
package com.example.hongtv.viewmodel

internal class WebViewUrlUpdate(
    private val model: MainViewModel,
    private val url: String?
) {
    fun run() {
        model._webViewFetcherUrl.value = url
    }
}
