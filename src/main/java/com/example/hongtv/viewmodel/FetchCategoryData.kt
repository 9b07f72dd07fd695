/*
 * Loads the first page of one category over HTTP, parses it into films, and records the result in
 * the view model's category bookkeeping. A response with films marks the label as fetched at page
 * 1 and posts the list on the main thread. An empty parse marks the label as ended. A 403, 401 or
 * 503 response hands the URL to the web-view fetcher instead.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.network.FilmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MainViewModel.fetchCategoryData(source: FilmApi.FilmSource, baseUrl: String, label: String) {
  try {
    // For "motchild", a trailing slash is trimmed first, so "base/list/" becomes
    // "base/list?page=1".
    val targetUrl = when (source.id) {
      "motchild" -> "${baseUrl.trimEnd('/')}?page=1"
      else -> baseUrl
    }
    val requestBuilder = Request.Builder().url(targetUrl)
    if (source.id == "motchild") {
      requestBuilder
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
        .header("RSC", "1")
        .header("Accept", "text/x-component")
    } else {
      requestBuilder.header("User-Agent", FilmApi.getUserAgent())
    }
    client.newCall(requestBuilder.build()).execute().use { response ->
      if (response.isSuccessful) {
        val html = response.body.string()
        val films = filmRepository.parseFilmList(html, source.id)
        if (films.isNotEmpty()) {
          fetchedCategories.add(label)
          categoryPages[label] = 1
          withContext(Dispatchers.Main) { updateCategoryFilms(label, films) }
        } else {
          reachedEndCategories.add(label)
        }
      } else if (response.code in listOf(403, 503, 401)) {
        withContext(Dispatchers.Main) { setWebViewFetcherUrl(targetUrl) }
      }
    }
  } catch (e: Exception) {
    // A failed fetch is ignored; the category can be requested again later.
  } finally {
    // This runs on every exit, including exceptions, so the label can be loaded again.
    loadingCategories.remove(label)
  }
}
