/*
 * Resets the categorized film map so each given category label maps to an empty list.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film

internal suspend fun MainViewModel.fetchInitialCategoryMap(



    categories: List<Pair<String, String>>

) {



    _categorizedFilms.value = categories.associate { it.first to emptyList<Film>() }

}
