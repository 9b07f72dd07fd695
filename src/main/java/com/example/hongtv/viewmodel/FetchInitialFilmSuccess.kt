/*
 * Publishes the given films as the success state of the film UI state.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film

internal suspend fun MainViewModel.fetchInitialFilmSuccess(



    films: List<Film>

) {



    _filmState.value = MainViewModel.FilmUiState.Success(films)

}
