/*
 * Fetches a film's detail page with FilmApi's User-Agent and routes each outcome to a view-model
 * delivery method on Main, so onResult is either answered at once or parked with the film and URL
 * for the WebView path.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.network.FilmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads one film's detail page and hands the parsed detail to onResult on Main. A refused page
 * (401, 403, 503) goes to the WebView fetcher, which answers the pending callback later; any other
 * failure gives the callback null.
 */
internal suspend fun loadFilmDetail(
    film: Film,
    source: FilmApi.FilmSource,
    model: MainViewModel,
    onResult: (FilmDetail?) -> Unit
) {
    val url = FilmApi.getFilmDetailUrl(source, film.slug)
    try {
        val request = Request.Builder().url(url).header("User-Agent", FilmApi.getUserAgent()).build()
        model.client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val detail = model.filmRepository.parseFilmDetail(response.body.string(), film)
                withContext(Dispatchers.Main) { model.deliverFilmDetail(onResult, detail) }
            } else if (response.code in listOf(403, 503, 401)) {
                // The callback is not invoked here; it waits with the film and URL until the
                // WebView path answers it.
                withContext(Dispatchers.Main) { model.setPendingFilmDetail(onResult, film, url) }
            } else {
                withContext(Dispatchers.Main) { model.deliverNullFilmDetail(onResult) }
            }
        }
    } catch (e: Exception) {
        // An exception from the request or from parsing takes the same null path as an unexpected
        // status code, for example 404.
        withContext(Dispatchers.Main) { model.deliverNullFilmDetail(onResult) }
    }
}
