/*
 * Stores one category's films by publishing a new map copy, replacing any earlier list for that
 * label.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film

internal fun MainViewModel.updateCategoryFilms(label: String, films: List<Film>) {
  _categorizedFilms.value = _categorizedFilms.value.toMutableMap().also { it[label] = films }
}
