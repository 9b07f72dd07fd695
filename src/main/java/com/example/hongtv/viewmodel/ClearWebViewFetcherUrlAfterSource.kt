/*
 * Resets the WebView fetcher URL state to null, as clearWebViewFetcherUrl does.
 */
package com.example.hongtv.viewmodel

internal fun MainViewModel.clearWebViewFetcherUrlAfterSource() {
        _webViewFetcherUrl.value = null
}
