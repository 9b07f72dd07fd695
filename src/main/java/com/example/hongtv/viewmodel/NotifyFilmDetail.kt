/*
 * Hands a film detail, or null, to the waiting callback once, then clears the callback, the
 * pending film and the fetcher URL.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.FilmDetail

/**
 * Notify film detail callback
 */
internal fun MainViewModel.notifyFilmDetail(detail: FilmDetail?) {
    filmDetailCallback?.invoke(detail)
    filmDetailCallback = null
    pendingFilm = null
    _webViewFetcherUrl.value = null
}
