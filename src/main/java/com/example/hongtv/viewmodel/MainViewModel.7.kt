package com.example.hongtv.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.Film
import com.example.hongtv.network.FilmApi
import com.example.hongtv.network.SourceConfig
import com.example.hongtv.network.SportsApi
import com.example.hongtv.repository.FilmRepository
import com.example.hongtv.repository.MatchRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {
    private val repository     = MatchRepository()
    private val filmRepository = FilmRepository()

    private val _currentFilmSource = MutableStateFlow(FilmApi.SOURCES[0])

    private var pendingFilm: Film? = null

    // Handles a fetched web page body: works out which source the page belongs to,
    // parses the body with the matching parser, and publishes the matches or film data.
    fun onWebViewBodyFetched(url: String, body: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Read once when the job starts, so switching source afterwards does not change how
            // this body is parsed.
            val sourceId = _currentFilmSource.value.id

            // Film detail and list URLs are checked before the sports keywords, so a film page is
            // never parsed as matches even if its URL contains a source keyword.
            when {
                url.contains("/api/film/")
                    || url.contains("/meta/")
                    || url.contains("/phim/")
                    || url.contains("movie_id=")
                    || url.contains("/api/v1/episode/") -> {
                    // pendingFilm is passed in as the base that the parsed detail builds on.
                    val film = filmRepository.parseFilmDetail(body, pendingFilm)
                    withContext(Dispatchers.Main) { applyFilmDetail(film) }
                    return@launch
                }
                url.contains("/api/films/")
                    || url.contains("/catalog/")
                    || url.contains("/v1/api/")
                    || url.contains("/danh-sach/")
                    || url.contains("/api/v1/filter/") -> {
                    val films = filmRepository.parseFilmList(body, sourceId)
                    withContext(Dispatchers.Main) { applyFilmList(url, films) }
                    return@launch
                }
            }

            // Match the source by URL keyword
            val sourceName = when {
                url.contains("biaom") -> {
                    Log.d("Biaom_Fetch", "Fetching Biaom from: $url, body length: ${body.length}")
                    "Biaom"
                }
                url.contains("xoiche.tv") -> "Xoiche"
                url.contains("vsc365.com") || url.contains("vuasanco") || url.contains("vsc9.top") -> "Vuasanco"
                url.contains("66887979.xyz") || url.contains("saoke") -> "Saoke"
                url.contains("keonhacaitp.one") || url.contains("giovang") -> "Giovang"
                url.contains("chuoichientv") -> "ChuoiChien"
                url.contains("cltvlv") -> "Cola"
                url.contains("clicksale") || url.contains("s8tv") -> "S8"
                url.contains("iblok") || url.contains("accshub") -> "Gavang"
                url.contains("gavangtv-api") -> "Gavang33"
                url.contains("xoilac") || url.contains("xlz") -> {
                    val sport = when {
                        url.contains("/football/")   -> "football"
                        url.contains("/basketball/") -> "basketball"
                        url.contains("/tennis/")     -> "tennis"
                        url.contains("/volleyball/") -> "volleyball"
                        url.contains("/badminton/")  -> "badminton"
                        url.contains("/esports/")    -> "esports"
                        else                         -> "all"
                    }
                    val baseUrl = try {
                        val uri = java.net.URI(url)
                        "${uri.scheme}://${uri.host}"
                    } catch (e: Exception) { SportsApi.XOILAC_BASE_URLS.first() }
                    
                    val trimmed = body.trim()
                    // A body that starts with "{" after trimming is treated as JSON. Otherwise it
                    // is parsed as a page.
                    val matches = if (trimmed.startsWith("{")) {
                        repository.parseXoilacJson(body, baseUrl, sport)
                    } else {
                        repository.parseXoilac(body, baseUrl, sport)
                    }
                    
                    // An empty parse keeps the previously stored matches instead of clearing them.
                    if (matches.isNotEmpty()) {
                        // Stored per sport, e.g. "/basketball/" gives key "Xoilac_basketball", so
                        // each sport's list is replaced on its own.
                        updateMatchesForSource("Xoilac_$sport", matches)
                        withContext(Dispatchers.Main) { notifyXoilacMatches() }
                    }
                    return@launch
                }
                else -> return@launch
            }

            val matches = when (sourceName) {
                "Xoiche"      -> repository.parseXoiche(body)
                "Gavang"      -> repository.parseGavang(body, sourceName)
                "Gavang33"    -> repository.parseGavang33(body, sourceName)
                "Vuasanco"    -> repository.parseVuasanco(body)
                "Cola"        -> repository.parseCola(body)
                "S8"          -> fetchS8(SportsApi.SOURCES.firstOrNull { it.name == sourceName } ?: SourceConfig(sourceName, url), body)
                "Giovang"     -> repository.parseGiovang(body)
                "ChuoiChien"  -> repository.parseChuoiChien(body)
                "Saoke"       -> repository.parseSaoke(body)
                "Biaom"       -> repository.parseBiaom(body)
                else          -> emptyList()
            }

            // Same rule as Xoilac: empty results never overwrite stored matches or trigger a
            // publish.
            if (matches.isNotEmpty()) {
                updateMatchesForSource(sourceName, matches)
                withContext(Dispatchers.Main) { publishMatches() }
            }
        }
    }

}
