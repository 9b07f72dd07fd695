/*
 * Merges films fetched from a URL into either the search results or the main film list, removing
 * duplicates by slug, then clears the searching flag and the fetcher URL.
 */
package com.example.hongtv.viewmodel

internal fun MainViewModel.mergeFetchedFilms(
        url: String, newFilms: List<com.example.hongtv.model.Film>
) {
    // Search fetches extend the search results; other fetches replace or append to the main list
    if (url.contains("search")) {
        _searchResults.value =
                (_searchResults.value + newFilms).distinctBy { it.slug }
    } else {
        val current =
                (_filmState.value as? MainViewModel.FilmUiState.Success)?.films ?: emptyList()
        // A first page (page=1, skip=0, or no skip parameter at all) replaces the list, and any
        // later page appends to it; for example, skip=20 adds to the current films.
        val merged =
                if (url.contains("page=1") || url.contains("skip=0") || !url.contains("skip=")
                ) {
                    newFilms.distinctBy { it.slug }
                } else {
                    (current + newFilms).distinctBy { it.slug }
                }
        _filmState.value = MainViewModel.FilmUiState.Success(merged)
    }
    _isSearching.value = false
    _webViewFetcherUrl.value = null
}
