package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film

class LoadNextPageFilms(private val model: MainViewModel,
                        private val newFilms: List<Film>) {

    fun run() {
        if (model.lastFilterType == "search") {
            // Đối với Search, cập nhật _searchResults
            val currentList = model._searchResults.value
            // distinctBy keeps the first match, so existing films win over new duplicates with the
            // same slug.
            model._searchResults.value = (currentList + newFilms).distinctBy { it.slug }
        } else {
            // Các trường hợp khác: cập nhật _filmState nếu đang ở trạng thái Success
            val currentState = model._filmState.value
            // A page that arrives in any other state is dropped.
            if (currentState is MainViewModel.FilmUiState.Success) {
                val updated = (currentState.films + newFilms).distinctBy { it.slug }
                model._filmState.value = MainViewModel.FilmUiState.Success(updated)
            }
        }
    }
}
