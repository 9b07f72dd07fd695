/*
 * Saves the callback and pending film, then publishes the URL through the web-view fetcher state.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail

internal fun MainViewModel.setPendingFilmDetail(onResult: (FilmDetail?) -> Unit, film: Film, url: String) {
  filmDetailCallback = onResult
  pendingFilm = film
  _webViewFetcherUrl.value = url
}
