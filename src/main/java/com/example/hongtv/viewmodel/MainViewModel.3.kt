package com.example.hongtv.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.model.Match
import com.example.hongtv.network.FilmApi
import com.example.hongtv.network.SportsApi
import com.example.hongtv.repository.FilmRepository
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Holds UI state for the sports, TV and film screens. Film paging is tracked twice: once for the
 * main list or search, and once per category label.
 */
class MainViewModel : ViewModel() {
    enum class Category {
        SPORTS, TV, FILMS
    }

    val filmRepository = FilmRepository()
    /**
     * Concurrent map, because refresh runs several IO fetches at the same time.
     */
    private val allMatchesMap = ConcurrentHashMap<String, List<Match>>()
    private var liveScoreJob: Job? = null

    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    private val _filmState = MutableStateFlow<FilmUiState>(FilmUiState.Loading)
    private val _searchResults = MutableStateFlow<List<Film>>(emptyList())
    private val _searchingKeyword = MutableStateFlow<String?>(null)
    private val _isSearching = MutableStateFlow(false)
    private val _categorizedFilms = MutableStateFlow<Map<String, List<Film>>>(emptyMap())
    private val _currentCategory = MutableStateFlow(Category.SPORTS)
    private val _currentFilmSource = MutableStateFlow(FilmApi.SOURCES[0])
    private var currentFilmPage = 1
    private var isFilmLoading = false
    private var reachedEndFilms = false
    private var lastFilterType = ""
    private var lastFilterSlug = ""
    private val categoryPages = LinkedHashMap<String, Int>()
    private val reachedEndCategories = LinkedHashSet<String>()
    private val loadingCategories = LinkedHashSet<String>()
    private val categoryLabelToUrl = LinkedHashMap<String, String>()
    private val fetchedCategories = LinkedHashSet<String>()

    // --- LOGIC CHINH cho SPORTS ---

    fun refresh() {
        viewModelScope.launch {
            liveScoreJob?.cancel()

            // Loading is shown only when no matches are held, so a refresh with data keeps the
            // current list.
            if (_currentCategory.value == Category.SPORTS && allMatchesMap.isEmpty()) {
                _uiState.value = UiState.Loading
            }

            // Quet nguon theo tung nhom 3, cach nhau 800ms
            val sources = SportsApi.SOURCES
            // Launches in batches of three, 800 ms apart, without waiting for earlier fetches.
            // With 7 sources the batches are 3, 3 and 1, and the last batch starts about 1.6 s
            // after the first.
            sources.chunked(3).forEach { batch ->
                batch.forEach { source ->
                    launch(Dispatchers.IO) {
                        fetchSourceMatches(this@MainViewModel, source)
                    }
                }
                delay(800)
            }

            // If the state is still Loading after 10 s, emit it again anyway.
            delay(10000)
            if (_uiState.value is UiState.Loading) emitCurrentState()
        }
    }

    // --- LOGIC CHINH cho FILMS ---

    fun fetchInitialFilmData() {
        currentFilmPage = 1

        categoryPages.clear()
        reachedEndCategories.clear()
        reachedEndFilms = false
        categoryPages["Latest"] = 1
        categoryLabelToUrl.clear()
        fetchedCategories.clear()
        _categorizedFilms.value = emptyMap()

        // The source is read once, so the coroutine keeps the source that was active at call time.
        val source = _currentFilmSource.value
        _filmState.value = FilmUiState.Loading
        _searchResults.value = emptyList()
        _isSearching.value = false

        viewModelScope.launch(Dispatchers.IO) {
            loadInitialFilms(source, this@MainViewModel)
        }
    }

    fun fetchCategoryData(label: String) {
        // A label is fetched at most once, never while it is in flight, and never after it has
        // ended.
        if (fetchedCategories.contains(label) || loadingCategories.contains(label) || reachedEndCategories.contains(label)) return
        // Labels with no known URL are ignored.
        val baseUrl = categoryLabelToUrl[label] ?: return
        val source = _currentFilmSource.value
        // Marked before launching, so a repeat call that arrives before the coroutine runs returns
        // early.
        loadingCategories.add(label)

        viewModelScope.launch(Dispatchers.IO) {
            fetchCategoryPage(source, baseUrl, this@MainViewModel, label)
        }
    }

    fun loadMoreCategory(label: String, isLatest: Boolean = false) {
        // Dung 1 key duy nhat cho Latest
        val key = if (isLatest) "Latest" else label

        if (loadingCategories.contains(key)) return
        if (reachedEndCategories.contains(key)) return

        // Kiem tra gioi han 500 phim
        val currentCount = if (isLatest) {
            (_filmState.value as? FilmUiState.Success)?.films?.size ?: 0
        } else {
            _categorizedFilms.value[label]?.size ?: 0
        }

        // Each list is capped at 500 films.
        if (currentCount >= 500) {
            return // Khong tai them khi da dat 500
        }

        // A category that has never been fetched gets its first page instead of a next page.
        if (!isLatest && !fetchedCategories.contains(label)) {
            fetchCategoryData(label)
            return
        }

        val source = _currentFilmSource.value
        // A missing page entry counts as page 1, so the next page is 2.
        val currentPage = categoryPages[key] ?: 1
        val nextPage = currentPage + 1

        loadingCategories.add(key)

        viewModelScope.launch(Dispatchers.IO) {
            loadMoreCategoryPage(source, isLatest, this@MainViewModel, label, nextPage, key)
        }
    }

    fun searchFilms(keyword: String) {
        if (keyword.isEmpty()) {
            clearSearch()
            return
        }

        _searchResults.value = emptyList()
        _searchingKeyword.value = keyword
        _isSearching.value = true
        lastFilterType = "search"
        lastFilterSlug = keyword
        currentFilmPage = 1
        reachedEndFilms = false

        val source = _currentFilmSource.value
        viewModelScope.launch(Dispatchers.IO) {
            searchFilmsPage(source, keyword, this@MainViewModel)
        }
    }

    fun clearSearch() {
        _searchResults.value = emptyList()
        _searchingKeyword.value = null
        _isSearching.value = false
        lastFilterType = ""
        lastFilterSlug = ""
        reachedEndFilms = false
    }

    fun loadNextPage() {
        // Prevents overlapping page loads and loads past the end.
        if (isFilmLoading || reachedEndFilms) return

        val currentCount = if (lastFilterType == "search") {
            _searchResults.value.size
        } else {
            (_filmState.value as? FilmUiState.Success)?.films?.size ?: 0
        }

        if (currentCount >= 500) {
            return
        }

        // Set before launching, so a second call in between returns early.
        isFilmLoading = true
        currentFilmPage++

        val source = _currentFilmSource.value
        viewModelScope.launch(Dispatchers.IO) {
            // An empty or unknown filter type falls back to the latest list.
            val baseUrl = when (lastFilterType) {
                "search" -> FilmApi.getFilmSearchUrl(source, lastFilterSlug)
                "genre" -> FilmApi.getFilmGenreUrl(source, lastFilterSlug)
                "country" -> FilmApi.getFilmCountryUrl(source, lastFilterSlug)
                else -> FilmApi.getFilmLatestUrl(source)
            }
            // Appends the page number to whatever query the URL already has. For example,
            // "…/search?q=x" becomes "…/search?q=x&page=2", and "…/latest" becomes
            // "…/latest?page=2".
            val finalUrl = "${baseUrl}${if (baseUrl.contains("?")) "&page=" else "?page="}$currentFilmPage"

            val request = Request.Builder()
                .url(finalUrl)
                .header("User-Agent", FilmApi.userAgent)
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body.string()
                        val newFilms = filmRepository.parseFilmList(html, source.id)
                        if (newFilms.isNotEmpty()) {
                            withContext(Dispatchers.Main) { appendFilms(newFilms) }
                        } else {
                            // An empty page marks the end until a new search, a clearSearch or an
                            // initial fetch resets it.
                            reachedEndFilms = true
                        }
                    } else if (response.code in listOf(403, 503, 401)) {
                        withContext(Dispatchers.Main) { handleFilmError(finalUrl) }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleFilmFailure(finalUrl) }
            }
            // Reached after success, error and exception alike.
            isFilmLoading = false
        }
    }

    fun fetchFilmDetail(film: Film, onResult: (FilmDetail) -> Unit) {
        val source = _currentFilmSource.value
        viewModelScope.launch(Dispatchers.IO) {
            loadFilmDetail(film, source, this@MainViewModel, onResult)
        }
    }

}
