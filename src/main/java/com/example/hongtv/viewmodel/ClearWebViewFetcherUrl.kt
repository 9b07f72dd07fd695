/*
 * Clears the WebView fetcher URL by setting its state value to null.
 */
package com.example.hongtv.viewmodel

internal fun MainViewModel.clearWebViewFetcherUrl() { _webViewFetcherUrl.value = null }
