/*
 * Reports a failed detail lookup by invoking the callback with null.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.FilmDetail

internal fun MainViewModel.deliverNullFilmDetail(onResult: (FilmDetail?) -> Unit) {
  onResult(null)
}
