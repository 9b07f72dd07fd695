/*
 * Appends a loaded page of films to either the latest-films state or one category's list, keeping
 * the first film seen for each slug.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film

internal class LoadMoreFilmsUpdate(
    private val isLatest: Boolean,
    private val model: MainViewModel,
    private val newFilms: List<Film>,
    private val label: String
) {
    fun run() {
        if (isLatest) {
            val currentState = model._filmState.value
            // Only a Success state is extended; any other state stays as it is.
            if (currentState is MainViewModel.FilmUiState.Success) {
                model._filmState.value = MainViewModel.FilmUiState.Success(
                    (currentState.films + newFilms).distinctBy { it.slug }
                )
            }
        } else {
            val currentList = model._categorizedFilms.value[label] ?: emptyList()
            val updatedList = (currentList + newFilms).distinctBy { it.slug }
            // A copied map is assigned instead of mutating the current one; a missing label starts
            // from an empty list.
            model._categorizedFilms.value = model._categorizedFilms.value.toMutableMap().apply {
                this[label] = updatedList
            }
        }
    }
}
