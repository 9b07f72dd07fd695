/*
 * Delivers a non-null detail to the given callback through deliverFilmDetail.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.FilmDetail

internal fun MainViewModel.deliverFilmDetailFallback(onResult: (FilmDetail?) -> Unit, detail: FilmDetail) {
  deliverFilmDetail(onResult, detail)
}
