/*
 * When a WebView fetch fails on a film-detail URL, the pending detail callback gets null and the
 * pending state is cleared; the fetcher URL is always cleared.
 */
package com.example.hongtv.viewmodel

internal fun MainViewModel.handleWebViewFetchFailed(url: String) {
    if (url.contains("/api/film/") || url.contains("/meta/") || url.contains("movie_id=")) {
        filmDetailCallback?.invoke(null)
        filmDetailCallback = null
        pendingFilm = null
    }
    _webViewFetcherUrl.value = null
}
