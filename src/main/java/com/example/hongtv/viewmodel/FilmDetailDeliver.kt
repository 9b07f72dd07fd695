/*
 * Passes the fetched detail, which may be null, straight to the caller's callback.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.FilmDetail

internal fun MainViewModel.deliverFilmDetail(onResult: (FilmDetail?) -> Unit, detail: FilmDetail?) {
  onResult(detail)
}
