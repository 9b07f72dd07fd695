package com.example.hongtv.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.EpisodeProgress
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.model.Match
import com.example.hongtv.model.TvChannel
import com.example.hongtv.model.UpdateInfo
import com.example.hongtv.network.FilmApi
import com.example.hongtv.repository.FilmRepository
import com.example.hongtv.repository.MatchRepository
import com.example.hongtv.repository.TvRepository
import java.net.InetAddress
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.brotli.BrotliInterceptor
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel : ViewModel() {

    internal val repository = MatchRepository()
    internal val filmRepository = FilmRepository()
    private val tvRepository = TvRepository()

    val client = createUnsafeOkHttpClient()

    internal val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    internal val _filmState = MutableStateFlow<FilmUiState>(FilmUiState.Loading)
    val filmState: StateFlow<FilmUiState> = _filmState.asStateFlow()

    internal val _searchResults = MutableStateFlow<List<Film>>(emptyList())
    val searchResults: StateFlow<List<Film>> = _searchResults.asStateFlow()
    private val _searchingKeyword = MutableStateFlow<String?>(null)
    val searchingKeyword: StateFlow<String?> = _searchingKeyword.asStateFlow()
    internal val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    internal val _categorizedFilms = MutableStateFlow<Map<String, List<Film>>>(emptyMap())
    val categorizedFilms: StateFlow<Map<String, List<Film>>> = _categorizedFilms.asStateFlow()
    enum class Category { SPORTS, TV, FILMS }
    private val _currentCategory = MutableStateFlow(Category.SPORTS)
    val currentCategory: StateFlow<Category> = _currentCategory.asStateFlow()
    private val _tvChannels = MutableStateFlow<Map<String, List<TvChannel>>>(emptyMap())
    val tvChannels: StateFlow<Map<String, List<TvChannel>>> = _tvChannels.asStateFlow()

    internal val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()
    internal val _downloadProgress = MutableStateFlow<Float?>(null)
    val downloadProgress: StateFlow<Float?> = _downloadProgress.asStateFlow()

    internal val _webViewFetcherUrl = MutableStateFlow<String?>(null)
    val webViewFetcherUrl: StateFlow<String?> = _webViewFetcherUrl.asStateFlow()

    internal val _episodeProgress = MutableStateFlow<Map<String, EpisodeProgress>>(emptyMap())
    val episodeProgress: StateFlow<Map<String, EpisodeProgress>> = _episodeProgress.asStateFlow()
    private val _historyFilms = MutableStateFlow<List<Film>>(emptyList())
    val historyFilms: StateFlow<List<Film>> = _historyFilms.asStateFlow()
    private val _lastWatchedMatch = MutableStateFlow<Match?>(null)
    val lastWatchedMatch: StateFlow<Match?> = _lastWatchedMatch.asStateFlow()

    internal val _currentFilmSource = MutableStateFlow(com.example.hongtv.network.FilmApi.SOURCES[0])
    val currentFilmSource: StateFlow<com.example.hongtv.network.FilmApi.FilmSource> = _currentFilmSource.asStateFlow()

    fun setFilmSource(context: Context, source: com.example.hongtv.network.FilmApi.FilmSource) {
        _currentFilmSource.value = source
        clearSearch()
        _filmState.value = FilmUiState.Loading
        _categorizedFilms.value = emptyMap()
        categoryPages.clear()
        reachedEndCategories.clear()
        fetchedCategories.clear()
        loadWatchedEpisodes(context)
        fetchInitialFilmData()
    }

    fun loadWatchedEpisodes(context: Context) {
        val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
        val allEntries = prefs.all
        val map = mutableMapOf<String, EpisodeProgress>()
        allEntries.forEach { (key, value) ->
            if (value is String && !key.startsWith("history_film_")) {
                EpisodeProgress.fromJson(value)?.let { map[key] = it }
            }
        }
        _episodeProgress.value = map
        loadHistory(context)
        loadLastWatchedMatch(context)
    }

    private fun loadHistory(context: Context) {
        val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
        val sourceId = _currentFilmSource.value.id
        val historyStr = prefs.getString("history_list_$sourceId", null) ?: "[]"
        try {
            val arr = org.json.JSONArray(historyStr)
            val list = mutableListOf<Film>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    Film(
                        name = obj.getString("n"),
                        slug = obj.getString("s"),
                        originName = obj.getString("t"),
                        posterUrl = obj.optString("p", ""),
                        episodeCurrent = obj.optString("d", ""),
                        quality = obj.optString("f").takeIf { it.isNotEmpty() }
                    )
                )
            }
            _historyFilms.value = list
        } catch (e: Exception) {
            _historyFilms.value = emptyList()
        }
    }

    fun saveLastWatchedMatch(context: Context, match: Match) {
        _lastWatchedMatch.value = match
        viewModelScope.launch(Dispatchers.IO) {
            val obj = JSONObject()
            obj.put("id", match.id)
            obj.put("title", match.title)
            obj.put("matchUrl", match.matchUrl)
            obj.put("source", match.source)
            obj.put("thumbnailUrl", match.thumbnailUrl)
            match.availableStreams?.let { streams ->
                val streamsObj = JSONObject()
                streams.forEach { (key, value) -> streamsObj.put(key, value) }
                obj.put("streams", streamsObj)
            }
            context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
                .edit().putString("last_match", obj.toString()).apply()
        }
    }

    private fun loadLastWatchedMatch(context: Context) {
        val prefs = context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("last_match", null) ?: return
        try {
            val obj = JSONObject(jsonStr)
            val streams = mutableMapOf<String, String>()
            val streamsObj = obj.optJSONObject("streams")
            streamsObj?.let {
                val iter = it.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    streams[key] = it.getString(key)
                }
            }
            _lastWatchedMatch.value = Match(
                id = obj.getString("id"),
                title = obj.getString("title"),
                "",
                "",
                matchUrl = obj.optString("matchUrl"),
                thumbnailUrl = obj.optString("thumbnailUrl"),
                source = obj.optString("source"),
                availableStreams = streams.ifEmpty { null }
            )
        } catch (e: Exception) { }
    }

    fun clearLastWatchedMatch(context: Context) {
        _lastWatchedMatch.value = null
        viewModelScope.launch(Dispatchers.IO) {
            context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
                .edit().remove("last_match").apply()
        }
    }

    fun addToHistory(context: Context, film: Film) {
        val current = _historyFilms.value.toMutableList()
        current.removeAll { it.slug == film.slug }
        current.add(0, film)
        if (current.size > 20) current.removeAt(current.size - 1)
        _historyFilms.value = current
        val sourceId = _currentFilmSource.value.id
        viewModelScope.launch(Dispatchers.IO) {
            val arr = JSONArray()
            current.forEach { item ->
                arr.put(JSONObject().apply {
                    put("n", item.name)
                    put("s", item.slug)
                    put("t", item.originName)
                    put("p", item.posterUrl)
                    put("d", item.episodeCurrent)
                    put("f", item.quality ?: "")
                })
            }
            context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
                .edit().putString("history_list_$sourceId", arr.toString()).apply()
        }
    }

    fun removeFromHistory(context: Context, filmSlug: String) {
        val current = _historyFilms.value.toMutableList()
        if (current.removeAll { it.slug == filmSlug }) {
            _historyFilms.value = current
            val sourceId = _currentFilmSource.value.id
            viewModelScope.launch(Dispatchers.IO) {
                val arr = JSONArray()
                current.forEach { item ->
                    arr.put(JSONObject().apply {
                        put("n", item.name)
                        put("s", item.slug)
                        put("t", item.originName)
                        put("p", item.posterUrl)
                        put("d", item.episodeCurrent)
                        put("f", item.quality ?: "")
                    })
                }
                context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
                    .edit().putString("history_list_$sourceId", arr.toString()).apply()
            }
        }
    }

    internal val _recentTvChannels = MutableStateFlow<List<TvChannel>>(emptyList())
    fun loadTvHistory(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val prefs = context.getSharedPreferences("hongtv_tv_history", Context.MODE_PRIVATE)
            val historyStr = prefs.getString("recent_channels", null) ?: return@launch
            try {
                val arr = JSONArray(historyStr)
                val list = mutableListOf<TvChannel>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        TvChannel(
                            name = obj.getString("name"),
                            url = obj.getString("url"),
                            logo = obj.optString("logo")
                        )
                    )
                }
                _recentTvChannels.value = list
            } catch (e: Exception) { }
        }
    }

    private var currentFilmPage = 1
    internal var lastFilterType: String = ""; private var lastFilterSlug: String = ""
    internal val categoryPages = mutableMapOf<String, Int>()
    internal val reachedEndCategories = mutableSetOf<String>()
    internal val loadingCategories = mutableSetOf<String>()
    internal val categoryLabelToUrl = mutableMapOf<String, String>()
    internal val fetchedCategories = mutableSetOf<String>()
    private var reachedEndFilms = false
    private val allMatchesMap = ConcurrentHashMap<String, List<Match>>()
    internal var pendingFilm: Film? = null
    internal var filmDetailCallback: ((FilmDetail) -> Unit)? = null
    private var isFilmLoading = false
    private var liveScoreJob: Job? = null
    private var emitJob: Job? = null

    init { refresh(); fetchInitialFilmData(); loadTvChannels() }

    private fun createUnsafeOkHttpClient(): OkHttpClient {
        return try {
            val trustMgr = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(p0: Array<out X509Certificate>?, p1: String?) {}
                override fun checkServerTrusted(p0: Array<out X509Certificate>?, p1: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })
            val sslContext = SSLContext.getInstance("TLS").apply { init(null, trustMgr, SecureRandom()) }
            val clientWithoutDoh = OkHttpClient.Builder()
                .sslSocketFactory(sslContext.socketFactory, trustMgr[0] as X509TrustManager)
                .hostnameVerifier { _, _ -> true }
                .build()
            val cloudflareDns = DnsOverHttps.Builder()
                .client(clientWithoutDoh)
                .url("https://1.1.1.1/dns-query".toHttpUrl())
                .bootstrapDnsHosts(listOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1")))
                .build()
            val googleDns = DnsOverHttps.Builder()
                .client(clientWithoutDoh)
                .url("https://dns.google/dns-query".toHttpUrl())
                .bootstrapDnsHosts(listOf(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4")))
                .build()
            OkHttpClient.Builder()
                .addInterceptor(BrotliInterceptor)
                .followRedirects(true)
                .followSslRedirects(true)
                .sslSocketFactory(sslContext.socketFactory, trustMgr[0] as X509TrustManager)
                .hostnameVerifier { _, _ -> true }
                .connectionSpecs(listOf(
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                        .build(),
                    ConnectionSpec.COMPATIBLE_TLS,
                    ConnectionSpec.CLEARTEXT
                ))
                .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .dns(object : Dns {
                    // System resolver first, then DNS-over-HTTPS providers when it fails
                    override fun lookup(hostname: String): List<InetAddress> {
                        return try { Dns.SYSTEM.lookup(hostname) }
                        catch (e: Exception) {
                            try { cloudflareDns.lookup(hostname) } catch (e2: Exception)
                            { try { googleDns.lookup(hostname) } catch (e3: Exception) { Dns.SYSTEM.lookup(hostname) } }
                        }
                    }
                })
                .cookieJar(object : okhttp3.CookieJar {
                    private val cookieStore = mutableMapOf<String, MutableList<okhttp3.Cookie>>()
                    override fun saveFromResponse(url: okhttp3.HttpUrl, cookies: List<okhttp3.Cookie>) {
                        cookieStore[url.host] = cookies.toMutableList()
                    }
                    override fun loadForRequest(url: okhttp3.HttpUrl): List<okhttp3.Cookie> {
                        return cookieStore[url.host] ?: emptyList()
                    }
                })
                .build()
        } catch (e: Exception) { OkHttpClient.Builder().build() }
    }

}
