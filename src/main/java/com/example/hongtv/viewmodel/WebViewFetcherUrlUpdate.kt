/*
 * Publishes a URL to the web-view fetcher state; passing null sets it to null.
 */
package com.example.hongtv.viewmodel

internal fun MainViewModel.setWebViewFetcherUrl(url: String?) {
  _webViewFetcherUrl.value = url
}
