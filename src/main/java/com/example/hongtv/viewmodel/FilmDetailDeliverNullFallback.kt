/*
 * Reports a missing detail by delegating to deliverNullFilmDetail, which passes null.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.FilmDetail

internal fun MainViewModel.deliverNullFilmDetailFallback(onResult: (FilmDetail?) -> Unit) {
  deliverNullFilmDetail(onResult)
}
