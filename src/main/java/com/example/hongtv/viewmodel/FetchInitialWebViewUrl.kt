/*
 * Sets the web view fetcher URL state to the given URL.
 */
package com.example.hongtv.viewmodel

internal suspend fun MainViewModel.fetchInitialWebViewUrl(



    url: String

) {



    _webViewFetcherUrl.value = url

}
