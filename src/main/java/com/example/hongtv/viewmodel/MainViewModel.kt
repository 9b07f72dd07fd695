/*
 * Holds the screen state for live sports matches, TV channels and films, and runs the network
 * fetches that fill it. Most public actions update a MutableStateFlow at once and then launch work
 * on viewModelScope, where blocking OkHttp calls run on the IO dispatcher and the results are
 * written back to the flows. Each sports source writes its own list into allMatchesMap through
 * updateMatchesForSource. emitCurrentState debounces these writes into one filtered, sorted
 * UiState.Success, and fetchLiveScores polls scores for every held match and rewrites the map.
 * Film lists use a page counter plus per-label page, in-flight and end markers, which
 * setFilmSource and fetchInitialFilmData reset. When a direct request is refused or throws, its
 * URL is posted to webViewFetcherUrl, and onWebViewBodyFetched routes a page body to the parser
 * that matches its URL.
 */
package com.example.hongtv.viewmodel

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.EpisodeProgress
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.model.Match
import com.example.hongtv.model.TvChannel
import com.example.hongtv.model.UpdateInfo
import com.example.hongtv.network.FilmApi
import com.example.hongtv.network.SourceConfig
import com.example.hongtv.network.SportsApi
import com.example.hongtv.repository.FilmRepository
import com.example.hongtv.repository.MatchRepository
import com.example.hongtv.repository.TvRepository
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion
import okhttp3.brotli.BrotliInterceptor
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Construction immediately starts the sports refresh, the first film fetch and the TV channel
 * grouping (see the init block), so all three flows begin to fill as soon as an instance exists.
 */
class MainViewModel : ViewModel() {

    /**
     * Match parsers for every sports source. Like several flows and sets below, it is internal, so
     * code that is handed this ViewModel as a parameter, such as the task objects built with
     * this@MainViewModel, can reach it.
     */
    internal val repository = MatchRepository()
    /**
     * Film list and detail parsers. parseFilmList is always given the id of the film source that
     * was current when the request started.
     */
    internal val filmRepository = FilmRepository()
    /**
     * Read only by loadTvChannels, which groups the result of its getChannels call.
     */
    private val tvRepository = TvRepository()

    /**
     * One shared client for every request. Probe clients are derived from it with newBuilder, so
     * they share its connection pool, DNS fallback and cookie jar and change only the settings
     * they name.
     */
    val client = createHttpClient()

    /**
     * Starts in Loading. Within this class it goes back to Loading only in refresh, when no
     * matches are held. It becomes Success only in emitCurrentState, which publishes on the main
     * thread.
     */
    internal val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Set to Loading by setFilmSource and fetchInitialFilmData. The size of its Success list is
     * what the 500-film cap counts in loadMoreCategory (for Latest) and in loadNextPage (outside
     * search).
     */
    internal val _filmState = MutableStateFlow<FilmUiState>(FilmUiState.Loading)
    val filmState: StateFlow<FilmUiState> = _filmState.asStateFlow()

    /**
     * Results of the current search. searchFilms empties it before each new search, and
     * loadNextPage counts its size against the 500 cap while lastFilterType is "search".
     */
    internal val _searchResults = MutableStateFlow<List<Film>>(emptyList())
    val searchResults: StateFlow<List<Film>> = _searchResults.asStateFlow()
    /**
     * The keyword being searched, or null when no search is active. Only searchFilms sets it and
     * only clearSearch resets it.
     */
    private val _searchingKeyword = MutableStateFlow<String?>(null)
    val searchingKeyword: StateFlow<String?> = _searchingKeyword.asStateFlow()
    /**
     * True from searchFilms until clearSearch. fetchInitialFilmData also sets it to false but
     * leaves the keyword in place.
     */
    internal val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    /**
     * Films per category label. loadMoreCategory reads the size of one label's list for the 500
     * cap, and setFilmSource and fetchInitialFilmData reset it to an empty map.
     */
    internal val _categorizedFilms = MutableStateFlow<Map<String, List<Film>>>(emptyMap())
    val categorizedFilms: StateFlow<Map<String, List<Film>>> = _categorizedFilms.asStateFlow()
    /**
     * Only refresh reads the current category: it shows Loading on a refresh only while SPORTS is
     * selected and no matches are held. setCategory changes the category without fetching
     * anything.
     */
    enum class Category { SPORTS, TV, FILMS }
    private val _currentCategory = MutableStateFlow(Category.SPORTS)
    val currentCategory: StateFlow<Category> = _currentCategory.asStateFlow()
    /**
     * Group name to channels, built by loadTvChannels. The map is a LinkedHashMap, so the recently
     * watched group, inserted first, stays first. The other groups follow in the order their first
     * channel appears.
     */
    private val _tvChannels = MutableStateFlow<Map<String, List<TvChannel>>>(emptyMap())
    val tvChannels: StateFlow<Map<String, List<TvChannel>>> = _tvChannels.asStateFlow()

    /**
     * Set only when the remote versionCode is greater than the running one. clearUpdateInfo resets
     * it to null.
     */
    internal val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()
    internal val _downloadProgress = MutableStateFlow<Float?>(null)
    val downloadProgress: StateFlow<Float?> = _downloadProgress.asStateFlow()
    internal val _isDownloadingApk = MutableStateFlow(false)

    /**
     * Holds a URL that a direct request could not read: a 401, 403 or 503 reply, an exception, or,
     * for some sources, a parse that found nothing.
     */
    internal val _webViewFetcherUrl = MutableStateFlow<String?>(null)
    val webViewFetcherUrl: StateFlow<String?> = _webViewFetcherUrl.asStateFlow()

    /**
     * Keyed by film slug, server name and episode slug joined with underscores, as built in
     * updateEpisodeProgress. The whole map is replaced on each change so that the StateFlow sees a
     * new value.
     */
    internal val _episodeProgress = MutableStateFlow<Map<String, EpisodeProgress>>(emptyMap())
    val episodeProgress: StateFlow<Map<String, EpisodeProgress>> = _episodeProgress.asStateFlow()
    /**
     * History for the current film source only, newest first, at most 20 entries. loadHistory
     * reloads it from that source's own preference key.
     */
    private val _historyFilms = MutableStateFlow<List<Film>>(emptyList())
    val historyFilms: StateFlow<List<Film>> = _historyFilms.asStateFlow()
    /**
     * The last match opened. loadLastWatchedMatch restores it whenever loadWatchedEpisodes runs.
     */
    private val _lastWatchedMatch = MutableStateFlow<Match?>(null)
    val lastWatchedMatch: StateFlow<Match?> = _lastWatchedMatch.asStateFlow()

    /**
     * Defaults to the first entry of FilmApi.SOURCES. Every film fetch reads it once at call time
     * and passes that value to its coroutine, so switching source mid-request does not change the
     * source that request uses.
     */
    internal val _currentFilmSource = MutableStateFlow(com.example.hongtv.network.FilmApi.SOURCES[0])
    val currentFilmSource: StateFlow<com.example.hongtv.network.FilmApi.FilmSource> = _currentFilmSource.asStateFlow()

    /**
     * Switches the film source and restarts the film screen from scratch. Search, loaded lists,
     * paging, end and fetched markers, history and the first fetch all start over for the new
     * source.
     */
    fun setFilmSource(context: Context, source: com.example.hongtv.network.FilmApi.FilmSource) {
        // Set first, because loadHistory reads this id to pick its history key and
        // fetchInitialFilmData captures it for its coroutine.
        _currentFilmSource.value = source
        clearSearch()
        _filmState.value = FilmUiState.Loading
        _categorizedFilms.value = emptyMap()
        // fetchInitialFilmData clears these three sets again. loadingCategories is left as it is.
        categoryPages.clear()
        reachedEndCategories.clear()
        fetchedCategories.clear()
        // Reads shared preferences on the calling thread, before the film fetch is launched.
        loadWatchedEpisodes(context)
        fetchInitialFilmData()
    }

    /**
     * Rebuilds episode progress from every entry of the hongtv_watched_v2 preferences, then
     * reloads history and the last watched match. All of this runs on the calling thread.
     */
    fun loadWatchedEpisodes(context: Context) {
        val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
        val allEntries = prefs.all
        val map = mutableMapOf<String, EpisodeProgress>()
        // Only string values are considered, and history_film_ keys are skipped. Every other
        // string, including the history_list_ entries, goes to EpisodeProgress.fromJson and is
        // kept only when that call returns a value, so unreadable entries drop out silently.
        allEntries.forEach { (key, value) ->
            if (value is String && !key.startsWith("history_film_")) {
                EpisodeProgress.fromJson(value)?.let { map[key] = it }
            }
        }
        // Replaces the whole map, so any progress held in memory but missing from the preferences
        // is dropped.
        _episodeProgress.value = map
        loadHistory(context)
        loadLastWatchedMatch(context)
    }

    private fun loadHistory(context: Context) {
        val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
        val sourceId = _currentFilmSource.value.id
        // Each film source has its own list, under history_list_ followed by the source id. A
        // missing key reads as an empty array.
        val historyStr = prefs.getString("history_list_$sourceId", null) ?: "[]"
        try {
            val arr = org.json.JSONArray(historyStr)
            val list = mutableListOf<Film>()
            for (i in 0 until arr.length()) {
                // Entries use short keys. n, s and t are required, p defaults to an empty string,
                // and an empty or missing d or f becomes null.
                val obj = arr.getJSONObject(i)
                list.add(
                    Film(
                        name = obj.getString("n"),
                        slug = obj.getString("s"),
                        thumbUrl = obj.getString("t"),
                        posterUrl = obj.optString("p", ""),
                        description = obj.optString("d").takeIf { it.isNotEmpty() },
                        format = obj.optString("f").takeIf { it.isNotEmpty() }
                    )
                )
            }
            _historyFilms.value = list
        } catch (e: Exception) {
            // One malformed entry, such as one missing n, s or t, empties the whole history
            // instead of keeping the readable entries.
            _historyFilms.value = emptyList()
        }
    }

    /**
     * Updates the flow at once on the caller's thread and writes to preferences on the IO
     * dispatcher, so the screen does not wait for the write.
     */
    fun saveLastWatchedMatch(context: Context, match: Match) {
        _lastWatchedMatch.value = match
        viewModelScope.launch(Dispatchers.IO) { persistLastWatchedMatch(match, context) }
    }

    private fun loadLastWatchedMatch(context: Context) {
        val prefs = context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
        // With nothing saved, the flow keeps whatever value it already has.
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
            // optString returns an empty string for a missing key, so matchUrl, thumbnailUrl and
            // source come back as "" rather than null when they were not saved. An empty streams
            // object becomes null. Any parse failure is swallowed and leaves the flow unchanged.
            _lastWatchedMatch.value = Match(
                id = obj.getString("id"),
                title = obj.getString("title"),
                "",
                "",
                matchUrl = obj.optString("matchUrl"),
                thumbnailUrl = obj.optString("thumbnailUrl"),
                source = obj.optString("source"),
                streams = streams.ifEmpty { null }
            )
        } catch (e: Exception) { }
    }

    /**
     * The flow is cleared right away. The stored entry is removed later, on the IO dispatcher.
     */
    fun clearLastWatchedMatch(context: Context) {
        _lastWatchedMatch.value = null
        viewModelScope.launch(Dispatchers.IO) {
            context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
                .edit().remove("last_match").apply()
        }
    }

    /**
     * Moves the film to the front of the current source's history. For example, with 20 entries a
     * new slug makes 21, and the oldest, last entry is dropped. An existing slug is only moved to
     * the front, so the size stays 20.
     */
    fun addToHistory(context: Context, film: Film) {
        val current = _historyFilms.value.toMutableList()
        current.removeAll { it.slug == film.slug }
        current.add(0, film)
        if (current.size > 20) current.removeAt(current.size - 1)
        _historyFilms.value = current
        // Read before launching, so the list is written under the source it was built for even if
        // the source changes before the write runs.
        val sourceId = _currentFilmSource.value.id
        viewModelScope.launch(Dispatchers.IO) {
            persistWatchedHistory(current, context, sourceId)
        }
    }

    fun removeFromHistory(context: Context, filmSlug: String) {
        val current = _historyFilms.value.toMutableList()
        // removeAll returns false when the slug is absent, so in that case nothing is published or
        // written.
        if (current.removeAll { it.slug == filmSlug }) {
            _historyFilms.value = current
            val sourceId = _currentFilmSource.value.id
            viewModelScope.launch(Dispatchers.IO) {
                persistWatchedHistory(current, context, sourceId)
            }
        }
    }

    /**
     * Recently watched TV channels, newest first, at most 10, as kept by addTvHistory.
     * loadTvChannels puts them in a group of their own.
     */
    internal val _recentTvChannels = MutableStateFlow<List<TvChannel>>(emptyList())
    fun loadTvHistory(context: Context) {
        // LoadTvHistory is handed this ViewModel and run on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) { LoadTvHistory(context, this@MainViewModel).run() }
    }

    /**
     * Page number of the last page requested for the main list or the current search. searchFilms
     * and fetchInitialFilmData set it to 1, and loadNextPage raises it by one before each request.
     */
    private var currentFilmPage = 1
    /**
     * lastFilterType picks the URL builder in loadNextPage: "search", "genre" or "country", with
     * anything else meaning the latest list. lastFilterSlug carries the search keyword or the
     * genre or country slug.
     */
    internal var lastFilterType: String = ""; private var lastFilterSlug: String = ""
    /**
     * Last page loaded per category label, with the key "Latest" for the main list.
     * loadMoreCategory asks for the stored page plus one.
     */
    internal val categoryPages = ConcurrentHashMap<String, Int>()
    /**
     * Labels that have no more pages. Both fetchCategoryData and loadMoreCategory return at once
     * for them.
     */
    internal val reachedEndCategories: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Labels with a request in flight. Both entry points add the label before launching, so repeat
     * calls in the meantime return early.
     */
    internal val loadingCategories: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Category label to its base URL. fetchCategoryData ignores a label that has no entry here,
     * and fetchInitialFilmData empties it.
     */
    internal val categoryLabelToUrl = mutableMapOf<String, String>()
    /**
     * Labels whose first page has already been requested. loadMoreCategory sends a label that is
     * not in here to fetchCategoryData instead of asking for a next page.
     */
    internal val fetchedCategories: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Set when a page of the main list or the search comes back empty. loadNextPage stops until
     * searchFilms, clearSearch or fetchInitialFilmData resets it.
     */
    private var reachedEndFilms = false
    /**
     * Source key to that source's latest match list, for example "Biaom" or "Xoilac_football".
     * Fetches write it from IO threads while emitCurrentState and fetchLiveScores read it on other
     * threads, which a ConcurrentHashMap allows.
     */
    private val allMatchesMap = ConcurrentHashMap<String, List<Match>>()
    /**
     * The film whose detail is awaited. onWebViewBodyFetched passes it to parseFilmDetail as the
     * base for a detail page body.
     */
    internal var pendingFilm: Film? = null
    internal var filmDetailCallback: ((FilmDetail?) -> Unit)? = null
    /**
     * Keeps loadNextPage from starting overlapping loads. It is set before launching and cleared
     * at the end of the coroutine, whatever the result.
     */
    private var isFilmLoading = false
    /**
     * The pending live-score poll. fetchLiveScores cancels it before starting a new one, and
     * refresh cancels it before rescanning sources.
     */
    private var liveScoreJob: Job? = null
    /**
     * The pending debounced emission. emitCurrentState cancels it on every call.
     */
    private var emitJob: Job? = null

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block sits after
     * every field it uses. If it were placed above client or the film sets, these calls would meet
     * fields that are still null.
     */
    init { refresh(); fetchInitialFilmData(); loadTvChannels() }

    /**
     * Builds the shared client. Any exception while building, such as a first trust manager that
     * is not an X509TrustManager, yields a default OkHttpClient with none of these settings: no
     * Brotli decoding, no DNS fallback and no cookie jar.
     */
    private fun createHttpClient(): OkHttpClient {
        return try {
            // The platform's trust store checks every server's certificate, and OkHttp its host name.
            val trustMgr = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers
            // A TLS context backed by the platform's default trust managers. trustMgr[0] is passed
            // alongside it because OkHttp needs the X509TrustManager that matches the socket
            // factory.
            val sslContext = SSLContext.getInstance("TLS").apply { init(null, trustMgr, SecureRandom()) }
            // A plain client used only by the two DNS-over-HTTPS resolvers, so their own requests
            // do not go through the custom Dns of the main client built below.
            val clientWithoutDoh = OkHttpClient.Builder()
                .sslSocketFactory(sslContext.socketFactory, trustMgr[0] as X509TrustManager)
                .build()
            // Cloudflare's DNS-over-HTTPS endpoint. The bootstrap hosts are literal addresses,
            // which InetAddress.getByName turns into addresses without a lookup, so the resolver
            // can reach its endpoint even when system DNS fails.
            val cloudflareDns = DnsOverHttps.Builder()
                .client(clientWithoutDoh)
                .url("https://1.1.1.1/dns-query".toHttpUrl())
                .bootstrapDnsHosts(listOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1")))
                .build()
            // Google's DNS-over-HTTPS endpoint, built the same way. It is tried only after the
            // Cloudflare lookup throws.
            val googleDns = DnsOverHttps.Builder()
                .client(clientWithoutDoh)
                .url("https://dns.google/dns-query".toHttpUrl())
                .bootstrapDnsHosts(listOf(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4")))
                .build()
            // The main client. Brotli responses are decoded, redirects are followed across http
            // and https, and 30-second connect and read timeouts apply. The connection specs are
            // tried in order, modern TLS first and then the compatible set, and CLEARTEXT is
            // listed so that plain http URLs are allowed at all.
            OkHttpClient.Builder()
                .addInterceptor(BrotliInterceptor)
                .followRedirects(true)
                .followSslRedirects(true)
                .sslSocketFactory(sslContext.socketFactory, trustMgr[0] as X509TrustManager)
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
                        // If all three resolvers fail, the system resolver is called once more, so
                        // the exception the caller sees comes from the system resolver.
                        return try { Dns.SYSTEM.lookup(hostname) }
                        catch (e: Exception) {
                            try { cloudflareDns.lookup(hostname) } catch (e2: Exception)
                            { try { googleDns.lookup(hostname) } catch (e3: Exception) { Dns.SYSTEM.lookup(hostname) } }
                        }
                    }
                })
                .cookieJar(object : okhttp3.CookieJar {
                    // Held in memory for the client's lifetime and keyed by the exact host name,
                    // so a cookie set by one host is sent back only to that same host.
                    private val cookieStore = ConcurrentHashMap<String, MutableList<okhttp3.Cookie>>()
                    // For example, with a=1 and b=2 stored for a host, a response that sets a=3
                    // leaves b=2 and a=3.
                    override fun saveFromResponse(url: okhttp3.HttpUrl, cookies: List<okhttp3.Cookie>) {
                        // A new cookie replaces the stored one of its name; the others stay.
                        cookieStore.compute(url.host) { _, old ->
                            ((old ?: emptyList()).filter { o -> cookies.none { it.name == o.name } } + cookies).toMutableList()
                        }
                    }
                    // Returns every cookie stored for the request's host, without further
                    // filtering.
                    override fun loadForRequest(url: okhttp3.HttpUrl): List<okhttp3.Cookie> {
                        return cookieStore[url.host] ?: emptyList()
                    }
                })
                .build()
        } catch (e: Exception) { OkHttpClient.Builder().build() }
    }


    /**
     * Records a channel as recently watched, persists the list and rebuilds the channel groups.
     * The whole body runs on the IO dispatcher.
     */
    fun addTvHistory(context: Context, channel: TvChannel) {
        viewModelScope.launch(Dispatchers.IO) {
            val currentList = _recentTvChannels.value.toMutableList()
            // Remove old entry if same name
            currentList.removeAll { it.name == channel.name }
            // Add to the front
            currentList.add(0, channel)
            // Limit to 10 items
            if (currentList.size > 10) {
                currentList.removeAt(currentList.size - 1)
            }

            // Published before loadTvChannels is called below, because that coroutine reads this
            // flow to build the recently watched group.
            _recentTvChannels.value = currentList

            // Save to SharedPreferences
            val jsonArray = JSONArray()
            // Each channel is stored with short keys: n for the name, u for the URL, l for the
            // logo, g for the group array, plus k and ua. A null key or user agent is saved as an
            // empty string.
            currentList.forEach { ch ->
                val obj = JSONObject().apply {
                    put("n", ch.name)
                    put("u", ch.url)
                    put("l", ch.logo)
                    val gArray = JSONArray()
                    ch.group.forEach { gArray.put(it) }
                    put("g", gArray)
                    put("k", ch.key ?: "")
                    put("ua", ch.userAgent ?: "")
                }
                jsonArray.put(obj)
            }
            val prefs = context.getSharedPreferences("hongtv_tv_history", Context.MODE_PRIVATE)
            prefs.edit { putString("recent_channels", jsonArray.toString()) }

            // Refresh channels list to put the "Vừa xem" category first
            loadTvChannels()
        }
    }

    /**
     * Saves playback progress for one episode on one server, both in the flow and in preferences.
     * For example, film slug abc, server S1 and episode tap-1 give the key abc_S1_tap-1.
     */
    fun updateEpisodeProgress(context: Context, filmSlug: String, episodeSlug: String, serverName: String, position: Long, duration: Long) {
        val key = "${filmSlug}_${serverName}_${episodeSlug}"
        // Positions are in milliseconds, matching the 10 s and 30 s limits. Example: progress of
        // 600000 was saved five seconds ago, and a report of 3000 arrives. It fails all four tests
        // and is dropped. The same report 30 s after the save, or any report of 10000 or more, is
        // kept.
        val currentSaved = _episodeProgress.value[key]
        // Ignore a jump back into the first 10s within 30s of the last save
        if (currentSaved == null || 
            position >= currentSaved.position || 
            position >= 10000 || 
            System.currentTimeMillis() - currentSaved.lastUpdated >= 30000) {
            
            // avoid overwriting saved progress with an empty init progress
            if (position <= 0 && duration <= 0 && _episodeProgress.value.containsKey(key)) return
            
            // A new key can still be stored with zero position and duration. The check above
            // protects only a key that already exists.
            val newProgress = EpisodeProgress(position = position, duration = duration)
            // Copies the map and publishes the copy. StateFlow ignores a value equal to the
            // current one, so changing the old map in place would never emit.
            val newMap = _episodeProgress.value.toMutableMap()
            newMap[key] = newProgress
            _episodeProgress.value = newMap
            viewModelScope.launch(Dispatchers.IO) {
                persistEpisodeProgress(context, key, newProgress)
            }
        }
    }

    /**
     * Rebuilds the grouped channel map on the main dispatcher. A channel listed under several
     * groups is added to each of them, and when recent channels exist they form the first group,
     * "Vừa xem".
     */
    internal fun loadTvChannels() {
        viewModelScope.launch(Dispatchers.Main) {
            val grouped = mutableMapOf<String, MutableList<TvChannel>>()
            
            // Add recently watched first
            val recent = _recentTvChannels.value
            if (recent.isNotEmpty()) {
                grouped["Vừa xem"] = recent.toMutableList()
            }

            // getChannels is called again on every rebuild, so each addTvHistory call regroups the
            // whole channel list.
            tvRepository.getChannels().forEach { channel ->
                channel.group.forEach { groupName ->
                    grouped.getOrPut(groupName) { mutableListOf() }.add(channel)
                }
            }
            _tvChannels.value = grouped
        }
    }

    /**
     * Fetches the update manifest and publishes UpdateInfo when it names a newer versionCode.
     * Failures are only logged, so the screen sees no change.
     */
    fun checkForUpdates(currentVersionCode: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val updateUrl =
                    "https://updates.example/app/update.json"
                val request = Request.Builder().url(updateUrl).header(
                    "User-Agent",
                    SportsApi.USER_AGENT_COMMON
                ).build()
                client.newCall(request).execute().use { response ->
                    Log.d("UpdateCheck", "Response code: ${response.code}")
                    if (response.isSuccessful) {
                        val jsonStr = response.body.string()
                        Log.d("UpdateCheck", "JSON: $jsonStr")
                        val json = JSONObject(jsonStr)
                        // optInt yields 0 when versionCode is missing or not a number, so such a
                        // manifest never counts as newer than a positive running version. Missing
                        // strings become empty, and isMandatory defaults to true when absent.
                        val remoteVersionCode = json.optInt("versionCode")
                        val updateUrlApk = json.optString("updateUrl")
                        val updateMessage = json.optString("updateMessage")
                        val remoteVersionName = json.optString("versionName")
                        val isMandatory = json.optBoolean("isMandatory", true)

                        if (remoteVersionCode > currentVersionCode) {
                            Log.d("UpdateCheck", "New version found: $remoteVersionCode")
                            withContext(Dispatchers.Main) {
                                _updateInfo.value = UpdateInfo(
                                    versionCode = remoteVersionCode,
                                    versionName = remoteVersionName,
                                    updateUrl = updateUrlApk,
                                    updateMessage = updateMessage,
                                    isMandatory = isMandatory
                                )
                            }
                        } else {
                            Log.d(
                                "UpdateCheck",
                                "App is up to date: $currentVersionCode >= $remoteVersionCode"
                            )
                        }
                    } else {
                        Log.e("UpdateCheck", "Failed with code: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e("UpdateCheck", "Error: ${e.message}", e)
            }
        }
    }

    fun clearUpdateInfo() {
        _updateInfo.value = null
    }

    fun setCategory(category: Category) {
        _currentCategory.value = category
    }

    /**
     * Passes the URL, the destination and both callbacks unchanged to DownloadApkTask, run on the
     * IO dispatcher.
     */
    fun downloadApk(
        url: String, destinationFile: File, onComplete: (File) -> Unit, onError: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            DownloadApkTask(url, this@MainViewModel, destinationFile, onComplete, onError).download()
        }
    }



    // --- LOGIC CHINH cho SPORTS ---

    fun refresh() {
        // Runs on the main dispatcher, the viewModelScope default, so the state checks below read
        // the flows there. Each source fetch is moved to IO.
        viewModelScope.launch {
            // Cancels any pending live-score poll. fetchApiSource starts a new one after a source
            // stores fresh data.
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
                        // Each fetch is a child of this coroutine and runs on its own, so one
                        // source failing or hanging holds back neither the others nor the batch
                        // delays.
                        fetchSourceLogging(source)
                    }
                }
                // The delay also follows the last batch. With 7 sources the launches happen at 0,
                // 0.8 and 1.6 s, and the Loading check below runs at about 12.4 s.
                delay(800)
            }

            // If the state is still Loading after 10 s, emit it again anyway.
            delay(10000)
            // emitCurrentState returns without publishing while no matches are held, so this
            // changes the screen only if some source has stored matches by then.
            if (_uiState.value is UiState.Loading) emitCurrentState()
        }
    }

    // --- LOGIC CHINH cho FILMS ---

    fun fetchInitialFilmData() {
        // Restarts the main film list and the category paging for the current source, then
        // launches the first fetch. UI state is reset on the caller's thread before anything is
        // requested.
        currentFilmPage = 1

        categoryPages.clear()
        reachedEndCategories.clear()
        reachedEndFilms = false
        // Seeded with 1, so the first loadMoreCategory call for Latest asks for page 2.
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
            // FetchInitialFilmData receives the captured source in a mutable holder, together with
            // this ViewModel, and is invoked directly.
            FetchInitialFilmData(Ref.ObjectRef<FilmApi.FilmSource>().apply { element = source }, this@MainViewModel)()
        }
    }

    /**
     * Starts the first fetch of one category. The request itself is made by the overload that
     * takes the captured source, the base URL and the label.
     */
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
            fetchCategoryData(source, baseUrl, label)
        }
    }

    /**
     * Loads the next page of one category, or of the main list when isLatest is true. In that case
     * the key is "Latest" and the count comes from filmState, but label is still passed through to
     * LoadMoreCategory.
     */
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
        // For example, a stored page of 3 for a label requests page 4.
        val nextPage = currentPage + 1

        // Marked before launching. LoadMoreCategory receives both the label and this key.
        loadingCategories.add(key)

        viewModelScope.launch(Dispatchers.IO) {
            LoadMoreCategory(source, isLatest, this@MainViewModel, label, nextPage, key).run()
        }
    }

    /**
     * Starts a new search for keyword. Only the empty string clears the search; a keyword made of
     * spaces is searched as it is.
     */
    fun searchFilms(keyword: String) {
        if (keyword.isEmpty()) {
            clearSearch()
            return
        }

        _searchResults.value = emptyList()
        _searchingKeyword.value = keyword
        _isSearching.value = true
        // These make later loadNextPage calls build search URLs with this keyword, starting from
        // page 2.
        lastFilterType = "search"
        lastFilterSlug = keyword
        currentFilmPage = 1
        reachedEndFilms = false

        val source = _currentFilmSource.value
        viewModelScope.launch(Dispatchers.IO) {
            // The searchFilms overload that takes the captured source and the keyword makes the
            // request.
            searchFilms(source, keyword)
        }
    }

    /**
     * Ends search mode. currentFilmPage and the film list are left as they are, so a later
     * loadNextPage builds the latest-list URL from the current page counter.
     */
    fun clearSearch() {
        _searchResults.value = emptyList()
        _searchingKeyword.value = null
        _isSearching.value = false
        lastFilterType = ""
        lastFilterSlug = ""
        reachedEndFilms = false
    }

    /**
     * Fetches the next page of the main list or of the active search, and merges it on the main
     * thread.
     */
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
        // Raised here but read inside the coroutine, like lastFilterType and lastFilterSlug, so
        // the URL uses the values they hold when the coroutine runs. The counter keeps its
        // increment whatever the outcome.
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
                .header("User-Agent", FilmApi.getUserAgent())
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body.string()
                        // Parsed with the id of the source captured at call time.
                        val newFilms = filmRepository.parseFilmList(html, source.id)
                        if (newFilms.isNotEmpty()) {
                            // An exception thrown by this merge is caught below and handled like a
                            // failed request.
                            withContext(Dispatchers.Main) { LoadNextPageFilms(this@MainViewModel, newFilms).run() }
                        } else {
                            // An empty page marks the end until a new search, a clearSearch or an
                            // initial fetch resets it.
                            reachedEndFilms = true
                        }
                    } else if (response.code in listOf(403, 503, 401)) {
                        // Only these three codes hand the page URL to
                        // LoadNextPageRefusedWebViewUrl. Any other unsuccessful code ends the load
                        // with no change of state apart from the page counter.
                        withContext(Dispatchers.Main) { LoadNextPageRefusedWebViewUrl(this@MainViewModel, finalUrl).run() }
                    }
                }
            } catch (e: Exception) {
                // Network, parse and merge exceptions all pass the page URL to
                // LoadNextPageFailedWebViewUrl.
                withContext(Dispatchers.Main) { LoadNextPageFailedWebViewUrl(this@MainViewModel, finalUrl).run() }
            }
            // Reached after success, error and exception alike.
            isFilmLoading = false
        }
    }

    /**
     * The source is captured at call time. loadFilmDetail is given the film, that source, this
     * ViewModel and the callback.
     */
    fun fetchFilmDetail(film: Film, onResult: (FilmDetail?) -> Unit) {
        val source = _currentFilmSource.value
        viewModelScope.launch(Dispatchers.IO) {
            loadFilmDetail(film, source, this@MainViewModel, onResult)
        }
    }



    fun fetchXoicheStreams(match: Match, onResult: (Map<String, String>?) -> Unit) {
        // A null referenceId returns without ever invoking onResult.
        val url = match.referenceId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            fetchXoicheStreams(url, match, onResult)
        }
    }

    /**
     * Resolves the stream qualities for a SocoLive match. For example, a matchUrl ending in
     * /room/12345/ loses its trailing slash and gives 12345, while one ending in /room gives
     * "room" and is rejected.
     */
    fun fetchSocoLiveStreams(match: Match, onResult: (Map<String, String>?) -> Unit) {
        // A null matchUrl calls onResult(null) at once, on the caller's thread.
        val url = match.matchUrl ?: return onResult(null)
        // The room number is the last path segment of the match URL
        val streamerId = url.trimEnd('/').substringAfterLast("/")
        // A URL ending in "/room" has no room number after it.
        if (streamerId.isEmpty() || streamerId == "room") return onResult(null)

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Sent with the Mozilla user agent and the SocoLive referer from SportsApi.
                val request = Request.Builder()
                    .url(SportsApi.getSocoDetailUrl(streamerId))
                    .header("User-Agent", SportsApi.USER_AGENT_MOZILLA)
                    .header("Referer", SportsApi.SOCOLIVE_REFERER)
                    .build()
                
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body.string()
                        // The detail reply may be wrapped as JSONP, so the wrapper is stripped
                        // before parsing. A body that is not JSON throws and ends in
                        // onResult(null).
                        val cleanJson = cleanJsonp(body)
                        val json = JSONObject(cleanJson)
                        val data = json.optJSONObject("data")
                        val stream = data?.optJSONObject("stream")
                        
                        val streams = mutableMapOf<String, String>()
                        // Both maps keep insertion order, so the result lists FHD, HD, HD_FLV,
                        // SD_FLV, skipping absent or empty keys.
                        val qualityMap = mapOf(
                            "hdM3u8" to "FHD",
                            "m3u8" to "HD",
                            "hdFlv" to "HD_FLV",
                            "flv" to "SD_FLV"
                        )

                        // optString on a missing key gives an empty string, which is skipped, so
                        // only qualities that have a URL appear.
                        qualityMap.forEach { (key, label) ->
                            stream?.optString(key)?.let { if (it.isNotEmpty()) streams[label] = it }
                        }
                        
                        // A successful reply with no stream entries still yields an empty map, not
                        // null.
                        withContext(Dispatchers.Main) { onResult(streams) }
                    } else {
                        withContext(Dispatchers.Main) { onResult(null) }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    }

    /**
     * A null matchUrl answers null at once on the caller's thread. Otherwise giovangStreams
     * receives the URL, this ViewModel and the callback on the IO dispatcher.
     */
    fun fetchGiovangStreams(match: Match, onResult: (Map<String, String>?) -> Unit) {
        val url = match.matchUrl ?: return onResult(null)
        viewModelScope.launch(Dispatchers.IO) {
            giovangStreams(url, this@MainViewModel, onResult)
        }
    }



    /**
     * Returns a copy of baseSource whose origin and referer point at a domain that answered the
     * commentator page, or null if none did. Runs on the IO dispatcher because every call blocks.
     */
    private suspend fun fetchXoilacDynamicConfig(baseSource: SourceConfig): SourceConfig? {
        return withContext(Dispatchers.IO) {
            // Read once. The loop below compares entry points against this snapshot, not against
            // any value written during probing.
            val currentDomain = SportsApi.XOILAC_WEB_DOMAIN

            // Follows redirects so that a probe ends at the live domain. The 3-second connect
            // timeout makes each dead entry point fail fast.
            val configClient = client.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            // Tries the cached domain first. A match here returns without probing and leaves the
            // cached value as it is.
            if (currentDomain.isNotEmpty()) {
                try {
                    val req = Request.Builder()
                        .url("$currentDomain/sport/football/filter/commentator")
                        .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                        .header("Referer", "$currentDomain/")
                        .build()
                    configClient.newCall(req).execute().use { res ->
                        if (res.isSuccessful) {
                            val body = res.body.string()
                            // The content check is loose. Any body containing "html" passes, so
                            // most HTML pages count as a match.
                            if (body.contains("match") || body.contains("slug") || body.contains("html")) {
                                val origin = currentDomain
                                // The referer always ends with "/", whatever form the origin
                                // takes.
                                val referer = if (origin.endsWith("/")) origin else "$origin/"
                                return@withContext baseSource.copy(
                                    origin = origin,
                                    referer = referer
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Domain may be down, proceed to full probing loop
                }
            }

            // Probe each entry point in turn, following redirects to the current domain
            for (url in SportsApi.XOILAC_BASE_URLS.distinct()) {
                // Skips the cached domain, which was already tried above.
                if (url == currentDomain) continue

                try {
                    val req = Request.Builder()
                        .url(url)
                        .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8")
                        .build()

                    // The use block yields the verified domain or null, and closes the probe
                    // response before the result is inspected.
                    val foundDomain = configClient.newCall(req).execute().use { res ->
                        val finalUrl = res.request.url.toString()
                        val uri = try { java.net.URI(finalUrl) } catch (e: Exception) { null }
                        // A redirect onto a host containing "parking" or "default" is not taken as
                        // the live domain.
                        if (uri == null || uri.host == null || uri.host.contains("parking") || uri.host.contains("default")) {
                            // A final URL that does not parse, or that has no host, also counts as
                            // a failed probe.
                            return@use null
                        }
                        
                        // Keeps only the scheme and host of the final redirect target. Any path,
                        // query or port is dropped.
                        val freshDomain = "${uri.scheme}://${uri.host}"

                        // The candidate must also answer the same commentator page and pass the
                        // same loose content check before it is accepted.
                        val verifyReq = Request.Builder()
                            .url("$freshDomain/sport/football/filter/commentator")
                            .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                            .header("Referer", "$freshDomain/")
                            .build()

                        try {
                            configClient.newCall(verifyReq).execute().use { verifyRes ->
                                if (verifyRes.isSuccessful) {
                                    val verifyBody = verifyRes.body.string()
                                    if (verifyBody.contains("match") || verifyBody.contains("slug") || verifyBody.contains("html")) {
                                        return@use freshDomain
                                    }
                                }
                                null
                            }
                        } catch (e: Exception) {
                            // Redirect target unreachable, try the next entry point
                            null
                        }
                    }

                    if (foundDomain != null) {
                        android.util.Log.d("Xoilac_Config", "Found working domain: $foundDomain")
                        // Caches the found domain so that later calls to getLatestXoilacWebDomain
                        // return it without probing.
                        SportsApi.XOILAC_WEB_DOMAIN = foundDomain
                        // The origin found in the loop is only a scheme and host, so the referer
                        // is that origin plus a slash.
                        val origin = foundDomain
                        val referer = if (origin.endsWith("/")) origin else "$origin/"

                        return@withContext baseSource.copy(
                            origin = origin,
                            referer = referer
                        )

                    }
                } catch (e: Exception) {
                    // A probe that throws is logged, and the next entry point is tried.
                    android.util.Log.e("Xoilac_Config", "Probe failed for $url: ${e.message}")
                }
            }
            // Reached only when the cached domain and every entry point failed.
            null
        }
    }

    /**
     * Returns the cached Xoilac domain, or probes for one when the cache is empty. A successful
     * probe writes the cache, so later calls return at once.
     */
    private suspend fun getLatestXoilacWebDomain(): String {
        return withContext(Dispatchers.IO) {
            val domain = SportsApi.XOILAC_WEB_DOMAIN
            if (domain.isNotEmpty()) return@withContext domain

            // first() throws if no source is named "Xoilac".
            val xoilacSource = SportsApi.SOURCES.first { it.name == "Xoilac" }
            // When probing finds nothing, this falls back to the first entry point without
            // checking it.
            fetchXoilacDynamicConfig(xoilacSource)?.origin ?: SportsApi.XOILAC_BASE_URLS.first()
        }
    }


    /**
     * Hands the failed URL to handleWebViewFetchFailed on the main dispatcher.
     */
    fun onWebViewFetchFailed(url: String) {
        viewModelScope.launch(Dispatchers.Main) {
            handleWebViewFetchFailed(url)
        }
    }

    /**
     * Returns channel name to stream URL, or null when matchUrl is null, the response is not
     * successful, any exception is thrown, or no link is found.
     */
    suspend fun fetchXoilacStreams(match: Match): Map<String, String>? = withContext(Dispatchers.IO) {
        try {
            // May probe the network when no domain is cached. It falls back to the first entry
            // point, so it always yields a domain unless the lookup throws.
            val baseDomain = getLatestXoilacWebDomain()
            val userAgent = SportsApi.USER_AGENT_COMMON

            var targetUrl = match.matchUrl ?: return@withContext null

            try {
                val parsedTarget = URI(targetUrl)
                val parsedBase = URI(baseDomain)
                
                if (parsedTarget.host != null && parsedBase.host != null && parsedTarget.host != parsedBase.host) {
                    // replace swaps every occurrence of the old host text, so a path that repeats
                    // the host name is rewritten too. Only hosts containing xoilac or xlz are
                    // moved; other hosts are fetched as given.
                    if (parsedTarget.host?.contains("xoilac") == true || parsedTarget.host?.contains("xlz") == true) {
                        // Moves a match URL on another xoilac/xlz host onto the host of the latest
                        // domain; if either URI fails to parse, targetUrl stays as given.
                        targetUrl = targetUrl.replace(parsedTarget.host, parsedBase.host)
                    }
                }
            } catch (e: Exception) {}
            
            // Gom kết quả theo thứ tự chèn, dùng map đồng bộ để ghi an toàn từ nhiều luồng.
            val allStreamLinks = Collections.synchronizedMap(mutableMapOf<String, String>())

            // The origin of the target URL, used for the Referer. If the target does not parse,
            // the base domain is used instead.
            var targetDomain = baseDomain
            try {
                val parsedUri = URI(targetUrl)
                targetDomain = "${parsedUri.scheme}://${parsedUri.host}"
            } catch (e: Exception) {}
            
            val refererUrl = if (targetDomain.endsWith("/")) targetDomain else "$targetDomain/"
            
            // A mutable holder for the target URL, shared with fetchPlayerLinks and
            // XoilacStreamScanner below.
            val target = Ref.ObjectRef<String>().apply { element = targetUrl }
            val request = Request.Builder()
                .url(targetUrl)
                .header("User-Agent", userAgent)
                .header("Referer", refererUrl)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body.string()
                    // Uses the URL after redirects, so liveDomain follows the host that actually
                    // served the page.
                    val actualUrl = response.request.url.toString()

                    // If the final URL does not parse, the outer catch turns the whole call into
                    // null.
                    val parsedUri = URI(actualUrl)
                    val liveDomain = "${parsedUri.scheme}://${parsedUri.host}"
                    
                    // Three passes fill allStreamLinks. The first reads the player-link buttons
                    // under #tv_links, the second reads list_stream arrays in scripts, and only
                    // when both find nothing does the third search the raw HTML for a stream URL.
                    val doc = Jsoup.parse(html)
                    
                    // Phương án 1: Dò theo nút player-link (hỗ trợ trang có nút)
                    val playerLinks = doc.select("#tv_links a.player-link")
                    // Maps data-link to channel name; if a data-link repeats, the last channel
                    // wins.
                    val linkToNameMap = playerLinks.mapNotNull { element ->
                        val channel = element.ownText().trim().ifEmpty { element.text().trim() }
                        // The channel name is the element's own text, or its full text when the
                        // own text is empty. Entries without a name or a data-link are dropped.
                        val dataLink = element.attr("data-link")

                        if (channel.isNotEmpty() && dataLink.isNotEmpty()) {
                            dataLink to channel
                        } else null
                    }.toMap()
                    
                    // coroutineScope returns only after every coroutine started inside it
                    // finishes, so these links are in before the list_stream pass.
                    coroutineScope {
                        // fetchPlayerLinks receives the buttons, the live domain, this ViewModel,
                        // the user agent, the target holder and the shared result map.
                        fetchPlayerLinks(playerLinks, liveDomain, this@MainViewModel, userAgent, target, allStreamLinks)
                    }
                    
                    // Phương án 2: Dò theo biến list_stream trong mã JavaScript của trang
                    val scripts = doc.select("script")
                    for (script in scripts) {
                        val scriptText = script.data()
                        if (scriptText.contains("list_stream")) {
                            // The lazy match stops at the first "]];", so only the first
                            // list_stream array in each script is read.
                            val regex = "var\\s+list_stream\\s*=\\s*(\\[\\[.*?]]);".toRegex(RegexOption.DOT_MATCHES_ALL)
                            val listStreamMatch = regex.find(scriptText)
                            if (listStreamMatch != null) {
                                val streamArrayStr = listStreamMatch.groupValues[1]
                                // A list_stream that is not valid JSON is skipped, keeping links
                                // already found.
                                try {
                                    val streamArray = JSONArray(streamArrayStr)
                                    coroutineScope {
                                        // XoilacStreamScanner receives the stream array, the
                                        // data-link-to-name map and the shared result map. It runs
                                        // inside this scope, so it finishes before the next script
                                        // is read.
                                        XoilacStreamScanner(streamArray, linkToNameMap, allStreamLinks, this@MainViewModel, userAgent, target).run(this)
                                    }
                                } catch (e: Exception) {}
                            }
                        }
                    }

                    // Phương án 3: Extract direct fallback URLs via Regex
                    if (allStreamLinks.isEmpty()) {
                        val m3u8Regex = "[\"'](https?[:/]+[^\"']+\\.(?:m3u8|flv)[^\"']*)[\"']".toRegex()
                        // Takes the first quoted http(s) .m3u8 or .flv URL, turning JSON "\/" into
                        // "/" and skipping any URL containing "ajax".
                        val fallbackUrl = m3u8Regex.findAll(html)
                            .map { it.groupValues[1].replace("\\/", "/") }
                            .firstOrNull { url ->
                                val lowercaseUrl = url.lowercase()
                                (lowercaseUrl.endsWith(".m3u8") || lowercaseUrl.contains(".m3u8?") ||
                                 lowercaseUrl.endsWith(".flv") || lowercaseUrl.contains(".flv?")) &&
                                !lowercaseUrl.contains("ajax")
                            }
                        
                        if (fallbackUrl != null) {
                            // Stored under the single fixed label "Server Dự Phòng".
                            allStreamLinks["Server Dự Phòng"] = fallbackUrl
                        }
                    }
                    
                    // Returns a plain copy of the synchronized map.
                    return@withContext if (allStreamLinks.isNotEmpty()) allStreamLinks.toMap() else null
                }
            }
        } catch (e: Exception) {
            null
        }
        // Reached when the page request is not successful, since the use block then returns
        // nothing.
        null
    }



    // Handles a fetched web page body: works out which source the page belongs to,
    // parses the body with the matching parser, and publishes the matches or film data.
    fun onWebViewBodyFetched(url: String, body: String) {
        // Runs on the IO dispatcher. Parsing happens there, and only notifications and emissions
        // switch to the main dispatcher.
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
                    // notifyFilmDetail receives the parsed detail on the main dispatcher, whatever
                    // parseFilmDetail returned.
                    withContext(Dispatchers.Main) { notifyFilmDetail(film) }
                    return@launch
                }
                url.contains("/api/films/")
                    || url.contains("/catalog/")
                    || url.contains("/v1/api/")
                    || url.contains("/danh-sach/")
                    || url.contains("/api/v1/filter/") -> {
                    val films = filmRepository.parseFilmList(body, sourceId)
                    // mergeFetchedFilms receives the URL together with the films, on the main
                    // dispatcher.
                    withContext(Dispatchers.Main) { mergeFetchedFilms(url, films) }
                    return@launch
                }
            }

            // Match the source by URL keyword
            val sourceName = when {
                // The first keyword that matches decides the source, so branch order matters: a
                // URL containing both saoke and giovang goes to Saoke. A URL that matches no
                // keyword is dropped without parsing.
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
                    // The sport comes from the path; for example, /tennis/ gives tennis. A path
                    // with none of these segments gives all.
                    val sport = when {
                        url.contains("/football/")   -> "football"
                        url.contains("/basketball/") -> "basketball"
                        url.contains("/tennis/")     -> "tennis"
                        url.contains("/volleyball/") -> "volleyball"
                        url.contains("/badminton/")  -> "badminton"
                        url.contains("/esports/")    -> "esports"
                        else                         -> "all"
                    }
                    // The page's own scheme and host become the base for building match links. If
                    // the URL does not parse, the first Xoilac entry point is used instead.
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
                        withContext(Dispatchers.Main) { emitCurrentState() }
                    }
                    return@launch
                }
                else -> return@launch
            }

            // Each source has its own parser. S8 also fetches scores over the network from this IO
            // coroutine. It uses the configured S8 source or, when no source is named S8, a
            // SourceConfig built from the name and this URL.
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
                withContext(Dispatchers.Main) { emitCurrentState() }
            }
        }
    }



    // Fallback triggering logic
    internal suspend fun fetchApiSource(config: SourceConfig) {
        // Fetches one sports source and stores its matches. Xoiche and Xoilac are handled first.
        // Every other name then passes through its domain resolver, which keeps the given config
        // when it returns null. After that, Gavang33, Vuasanco, Biaom, Saoke and Gavang have
        // branches of their own, while the rest share the generic request at the end.
        var currentConfig = config
        // Taken before any resolver replaces currentConfig, so every branch below matches on the
        // original source name.
        val configName = currentConfig.name

        // Xoiche: fetch directly, handing the URL to the WebView fetcher on failure
        if (configName == "Xoiche") {
            try {
                val request = Request.Builder()
                    .url(currentConfig.url)
                    .header("User-Agent", currentConfig.userAgent)
                    .header("Referer", currentConfig.referer ?: "")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body.string()
                        val parsedMatches = repository.parseXoiche(body)
                        // An empty parse here still replaces the stored Xoiche list.
                        // onWebViewBodyFetched, by contrast, keeps the earlier matches when a
                        // parse is empty.
                        updateMatchesForSource(currentConfig.name, parsedMatches)
                        fetchLiveScores()
                    } else if (response.code in listOf(403, 503, 401)) {
                        // Other unsuccessful codes leave both the stored matches and the WebView
                        // URL as they are.
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            } catch (e: Exception) {
                _webViewFetcherUrl.value = currentConfig.url
            }
            return
        }
        
        // Xoilac: try the resolved base domain, then fall back to the domain list from the FB feed
        if (configName == "Xoilac") {
            // A successful probe replaces the config with one that carries the live origin and
            // referer. A failed probe keeps the original config.
            fetchXoilacDynamicConfig(config)?.let { currentConfig = it }
            // The first non-empty value among the resolved origin, the cached domain and the first
            // entry point.
            val xoilacBase = currentConfig.origin?.takeIf { it.isNotEmpty() }
                ?: SportsApi.XOILAC_WEB_DOMAIN.takeIf { it.isNotEmpty() }
                ?: SportsApi.XOILAC_BASE_URLS.first()

            // XoilacLauncher can set this flag from inside its coroutines. It is read only after
            // coroutineScope has waited for all of them.
            val xoilacSuccess = Ref.BooleanRef()
            coroutineScope {
                // Try the resolved base domain first, one task per sport
                XoilacLauncher(xoilacBase, this@MainViewModel, xoilacSuccess).run(this)
            }

            if (!xoilacSuccess.element) {
                // Load the FB list to discover a working domain
                try {
                    val fbListRequest = Request.Builder()
                        .url("https://tvlive.api-football.xyz/tvlive_vn_fb2.txt")
                        .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                        .build()
                    // An unsuccessful reply gives null, which skips the list handling below.
                    val fbListBody = client.newCall(fbListRequest).execute().use { if (it.isSuccessful) it.body.string() else null }
                    if (!fbListBody.isNullOrEmpty()) {
                        val domains = LinkedHashSet<String>()

                        val urlRegex = Regex("""https?://([^/|!^]+)""")
                        urlRegex.findAll(fbListBody).forEach {
                            val host = it.groupValues[1]
                            if (!host.contains("api-football")) {
                                val scheme = if (it.value.startsWith("https")) "https" else "http"
                                domains.add("$scheme://$host")
                            }
                        }
                        
                        var foundActiveDomain = false
                        
                        // Probe into the candidates to find an active origin
                        for (domain in domains) {
                            // Probes use the main client with its 30-second timeouts, not the
                            // 3-second probe client of fetchXoilacDynamicConfig.
                            try {
                                val probeReq = Request.Builder()
                                    .url("$domain/sport/football/filter/commentator")
                                    .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                                    .header("Referer", "$domain/")
                                    .build()
                                
                                val probeBody = client.newCall(probeReq).execute().use { if (it.isSuccessful) it.body.string() else null }
                                
                                if (probeBody != null && (probeBody.contains("match") || probeBody.contains("slug") || probeBody.contains("html"))) {
                                    // Domain is valid and returns data! Fetch from it.
                                    coroutineScope {
                                        XoilacScopeLauncher(domain, this@MainViewModel).run(this)
                                    }
                                    foundActiveDomain = true
                                    SportsApi.XOILAC_WEB_DOMAIN = domain
                                    Log.d("Xoilac_FB", "Found working domain from FB list: $domain")
                                    break
                                }
                            } catch (e: Exception) {
                                // Just continue to the next candidate domain if this one fails
                                continue
                            }
                        }

                        // If no domain in the list is working, parse the script content as a fallback
                        if (!foundActiveDomain) {
                            // Matches are read from the list text itself only when no candidate
                            // passes. They are stored under Xoilac_all.
                            val fbMatches = repository.parseXoilacVnFb(fbListBody)
                            updateMatchesForSource("Xoilac_all", fbMatches)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Xoilac_FB_Fetch", "Error: ${e.message}")
                }
            }
            // Runs whether the primary domain, a listed domain or the list text itself produced
            // the matches.
            fetchLiveScores()
            return
        }

        // Resolve dynamic domain / API config for sources that need it
        currentConfig = when (configName) {
            "Gavang33" -> fetchGavang33DynamicConfig(config) ?: currentConfig
            "Vuasanco" -> fetchVuasancoDynamicConfig(config) ?: currentConfig
            "Biaom"    -> fetchBiaomDynamicConfig(config) ?: currentConfig
            "Saoke"    -> fetchSaokeDynamicConfig(config) ?: currentConfig
            "Gavang"   -> fetchGavangDynamicConfig(config) ?: currentConfig
            "ChuoiChien" -> fetchChuoiChienDynamicConfig(config) ?: currentConfig
            "S8" -> fetchS8DynamicConfig(config) ?: currentConfig
            "Giovang" -> fetchGiovangDynamicConfig(config) ?: currentConfig
            else -> currentConfig
        }

        // Gavang33: fetch directly with its own parser
        if (configName == "Gavang33") {
            // Same pattern as Xoiche, except that Origin and Referer are sent only when the
            // resolved config has them.
            try {
                val request = Request.Builder()
                    .url(currentConfig.url)
                    .header("User-Agent", currentConfig.userAgent)
                    .apply { currentConfig.origin?.let { header("Origin", it) } }
                    .apply { currentConfig.referer?.let { header("Referer", it) } }
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body.string()
                        val parsed = repository.parseGavang33(body, currentConfig.name)
                        updateMatchesForSource(currentConfig.name, parsed)
                        fetchLiveScores()
                    } else if (response.code in listOf(403, 503, 401)) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            } catch (e: Exception) {
                _webViewFetcherUrl.value = currentConfig.url
            }
            return
        }

        // Vuasanco: load today's matches (GMT+7 date)
        if (configName == "Vuasanco") {
            // With an empty URL nothing is fetched, and fetchLiveScores is not started.
            if (currentConfig.url.isNotEmpty()) {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // The date is taken in GMT+7, so 23:30 UTC on the 1st, for example, gives the 2nd.
                sdf.timeZone = TimeZone.getTimeZone("GMT+7")
                val todayString = sdf.format(Date())
                // VuasancoLauncher receives the resolved config in a holder, this ViewModel and
                // the date string, and finishes before the live-score poll starts.
                coroutineScope {
                    // Today's live matches, posted as one request
                    VuasancoLauncher(Ref.ObjectRef<SourceConfig>().apply { element = currentConfig }, this@MainViewModel, todayString).run(this)
                }
                fetchLiveScores()
            }
            return
        }

        // Biaom: handle it directly and manually invoke the fallback on failure
        if (configName == "Biaom") {
            try {
                Log.d("Biaom_Fetch", "Attempting to fetch from resolved URL: ${currentConfig.url}")
                val request = Request.Builder()
                    .url(currentConfig.url)
                    .header("User-Agent", currentConfig.userAgent)
                    .apply { currentConfig.origin?.let { header("Origin", it) } }
                    .apply { currentConfig.referer?.let { header("Referer", it) } }
                    .build()

                // The body is read before the status is checked. An unsuccessful reply, an empty
                // body, or an empty parse on any host other than the one named in the check all
                // lead to performBiaomFallback. This branch never starts the live-score poll.
                client.newCall(request).execute().use { response ->
                    val body = response.body.string()
                    if (response.isSuccessful && body.isNotEmpty()) {
                        val parsed = repository.parseBiaom(body)
                        if (parsed.isEmpty() && !currentConfig.url.contains("biaomtv15.com")) {
                            Log.w("Biaom_Fetch", "No matches found on ${currentConfig.url}, triggering fallback to biaomtv15")
                            performBiaomFallback(currentConfig.userAgent)
                        } else {
                            Log.d("Biaom_Fetch", "Found ${parsed.size} matches on ${currentConfig.url}")
                            // A non-empty parse, or an empty one on the named host, replaces the
                            // stored Biaom list.
                            updateMatchesForSource(currentConfig.name, parsed)
                        }
                    } else {
                        Log.e("Biaom_Fetch", "Fetch failed with code ${response.code}, triggering fallback")
                        performBiaomFallback(currentConfig.userAgent)
                    }
                }
            } catch (e: Exception) {
                Log.e("Biaom_Fetch", "Exception during fetch: ${e.message}, triggering fallback")
                performBiaomFallback(currentConfig.userAgent)
            }
            return
        }

        // Saoke: fetch directly with its own parser
        if (configName == "Saoke") {
            try {
                val request = Request.Builder()
                    .url(currentConfig.url)
                    .header("User-Agent", currentConfig.userAgent)
                    .apply { currentConfig.origin?.let { header("Origin", it) } }
                    .apply { currentConfig.referer?.let { header("Referer", it) } }
                    .build()

                // Same pattern as Gavang33, with the body parsed by parseSaoke.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body.string()
                        val parsed = repository.parseSaoke(body)
                        updateMatchesForSource(currentConfig.name, parsed)
                        fetchLiveScores()
                    } else if (response.code in listOf(403, 503, 401)) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            } catch (e: Exception) {
                _webViewFetcherUrl.value = currentConfig.url
            }
            return
        }

        // Gavang: merge the football and basketball content feeds
        if (configName == "Gavang") {
            // Uses the resolved origin, or a fixed default when there is none.
            val gavangBase = currentConfig.origin?.takeIf { it.isNotEmpty() } ?: "https://iblok.io"
            val allMatches = mutableListOf<Match>()
            val feedPaths = listOf(
                "/app/uploads/match-content/update-content-initial.json",
                "/app/uploads/match-content/update-content-live.json",
                "/app/uploads/match-content/update-bb-content-initial.json",
                "/app/uploads/match-content/update-bb-content-live.json"
            )
            // The four feeds are fetched one after another. The t parameter carries the current
            // time, which makes every request URL unique.
            for (path in feedPaths) {
                try {
                    val request = Request.Builder()
                        .url("$gavangBase$path?t=${System.currentTimeMillis()}")
                        .header("User-Agent", currentConfig.userAgent)
                        .header("Accept", "application/json, text/plain, */*")
                        .apply { currentConfig.origin?.let { header("Origin", it) } }
                        .apply { currentConfig.referer?.let { header("Referer", it) } }
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body.string()
                            allMatches.addAll(repository.parseGavang(body, currentConfig.name))
                        }
                    }
                } catch (e: Exception) {
                    // Skip feeds that fail and keep the rest
                }
            }
            // Stored even when every feed failed, in which case an empty list replaces the earlier
            // Gavang matches. sortedBy orders by the startTime string, with null values first.
            updateMatchesForSource(currentConfig.name, allMatches.sortedBy { it.startTime })
            fetchLiveScores()
            return
        }

        // Generic path for sources without a branch of their own. It sends a JSON Accept header,
        // adds the resolved Origin and Referer when present, and picks a parser by name.
        try {
            val request = Request.Builder()
                .url(currentConfig.url)
                .header("User-Agent", currentConfig.userAgent)
                .header("Accept", "application/json, text/plain, */*")
                .apply { currentConfig.origin?.let { header("Origin", it) } }
                .apply { currentConfig.referer?.let { header("Referer", it) } }
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body.string()
                    // An unknown name parses to an empty list. For SocoLive the body is not used,
                    // because fetchSocoLive makes its own requests.
                    val parsedMatches = when (currentConfig.name) {
                        "Gavang33" -> repository.parseGavang33(body)
                        "Vuasanco" -> repository.parseVuasanco(body)
                        "S8" -> fetchS8(currentConfig, body)
                        "Cola"     -> repository.parseCola(body)
                        "Biaom"    -> repository.parseBiaom(body)
                        "Saoke"    -> repository.parseSaoke(body)
                        "ChuoiChien" -> repository.parseChuoiChien(body)
                        "SocoLive" -> fetchSocoLive()
                        "Giovang" -> repository.parseGiovang(body)
                        else -> emptyList()
                    }
                    updateMatchesForSource(currentConfig.name, parsedMatches)
                    
                    // For these names an empty parse also posts the URL to webViewFetcherUrl,
                    // after the empty list has already replaced the stored one.
                    if (parsedMatches.isEmpty() && currentConfig.name in listOf("Vuasanco", "Saoke", "ChuoiChien", "Gavang", "Giovang", "Gavang33")) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                    fetchLiveScores()
                } else {
                    if (response.code in listOf(403, 503, 401)) {
                        _webViewFetcherUrl.value = currentConfig.url
                    }
                }
            }
        } catch (e: Exception) {
            _webViewFetcherUrl.value = currentConfig.url
        }
    }


    /**
     * Resolves the current Vuasanco domain from its redirector and stores the domain, API URL,
     * referer and origin in SportsApi. It returns null, so the caller keeps its config, when the
     * request fails, the reply is unsuccessful, or the domain contains default or parking.
     */
    private fun fetchVuasancoDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = SportsApi.VUASANCO_BASE_URL
        try {
            // Follows redirects with a 10-second connect timeout. The final URL after redirects is
            // the first candidate target.
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body.string()
                    val finalUrl = response.request.url.toString().trimEnd(*charArrayOf())

                    var targetUrl = finalUrl
                    if (targetUrl.contains("")) {
                        // The redirector page may carry the target in a "url=" parameter
                        val regex = """url=(https://[^"'>\s]+)""".toRegex()
                        val match = regex.find(html)
                        if (match != null) {
                            targetUrl = match.groupValues[1].trimEnd(*charArrayOf())
                        }
                    }

                    Log.d("HongTV_Vuasanco", "Resolved redirect: $redirectorUrl -> $targetUrl")

                    // Reduced to scheme and host. A target that does not parse, or that has no
                    // host, is used whole.
                    val newDomain = try {
                        val uri = URI(targetUrl)
                        if (uri.host != null) {
                            "${uri.scheme}://${uri.host}"
                        } else {
                            targetUrl
                        }
                    } catch (e: Exception) {
                        targetUrl
                    }

                    if (newDomain.isNotEmpty() && !newDomain.contains("default") && !newDomain.contains("parking")) {
                        SportsApi.VUASANCO_WEB_DOMAIN = newDomain
                        // For example, a domain D gives the API URL D/api/data/lives/matches and
                        // the referer D/.
                        SportsApi.VUASANCO_API_URL = "$newDomain/api/data/lives/matches"
                        val newRef = "$newDomain/"
                        SportsApi.VUASANCO_REFERER = newRef
                        SportsApi.VUASANCO_ORIGIN = newDomain

                        Log.d("HongTV_Vuasanco", "Updated Dynamic Config: Domain=$newDomain, Ref=$newRef")

                        c.copy(
                            url = SportsApi.VUASANCO_API_URL,
                            origin = newDomain,
                            referer = newRef
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Vuasanco", "Failed to resolve redirector $redirectorUrl: ${e.message}")
            return null
        }
    }


    /**
     * Works like the Vuasanco resolver but does not read the page. The final URL after redirects
     * gives the domain, and only origin and referer change; the request URL stays as configured.
     */
    private fun fetchSaokeDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = SportsApi.SAOKE_BASE_URL
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val finalUrl = response.request.url.toString().trimEnd(*charArrayOf())

                    val newDomain = try {
                        val uri = URI(finalUrl)
                        if (uri.host != null) {
                            "${uri.scheme}://${uri.host}"
                        } else {
                            finalUrl
                        }
                    } catch (e: Exception) {
                        finalUrl
                    }

                    if (newDomain.isNotEmpty() && !newDomain.contains("default") && !newDomain.contains("parking")) {
                        SportsApi.SAOKE_WEB_DOMAIN = newDomain
                        val newRef = "$newDomain/"

                        c.copy(
                            origin = newDomain,
                            referer = newRef
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Saoke", "Failed to resolve redirector $redirectorUrl: ${e.message}")
            return null
        }
    }


    /**
     * Works like the Saoke resolver, except that the referer keeps the whole final URL rather than
     * just the domain. For example, a final URL of D/home gives origin D and referer D/home/.
     */
    private fun fetchGavang33DynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = SportsApi.GAVANG33_BASE_URL
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                val finalUrl = response.request.url.toString()
                if (response.isSuccessful) {
                    val trimmed = finalUrl.trimEnd(*charArrayOf())
                    val newDomain = try {
                        val uri = URI(trimmed)
                        if (uri.host != null) {
                            "${uri.scheme}://${uri.host}"
                        } else {
                            trimmed
                        }
                    } catch (e: Exception) {
                        trimmed
                    }

                    if (newDomain.isNotEmpty() && !newDomain.contains("default") && !newDomain.contains("parking")) {
                        SportsApi.GAVANG33_ORIGIN = newDomain
                        SportsApi.GAVANG33_REFERER = if (trimmed.endsWith("/")) trimmed else "$trimmed/"
                        c.copy(
                            origin = newDomain,
                            referer = SportsApi.GAVANG33_REFERER
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Gavang33", "Failed to resolve redirector $redirectorUrl: ${e.message}")
            return null
        }
    }



    /**
     * Reads the redirector's Location header without following it. Any reply that carries one
     * counts, whatever its status. A relative Location has no host and gives null, and one that
     * does not parse throws and also gives null.
     */
    private fun fetchChuoiChienDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = SportsApi.CHUOICHIEN_BASE_URL
        try {
            val noRedirectClient = client.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", SportsApi.USER_AGENT_MOZILLA)
                .build()

            val response = noRedirectClient.newCall(request).execute()
            return response.use { res ->
                val locationHeader = res.header("Location")
                if (locationHeader != null) {
                    val trimmedLocation = locationHeader.trimEnd(*charArrayOf())
                    val uri = java.net.URI(trimmedLocation)
                    val host = uri.host
                    if (host != null) {
                        val newOrigin = "${uri.scheme}://$host"
                        val newReferer = "$newOrigin/"

                        SportsApi.CHUOICHIEN_API_ORIGIN = newOrigin
                        SportsApi.CHUOICHIEN_API_REFERER = newReferer

                        c.copy(
                            origin = newOrigin,
                            referer = newReferer
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            return null
        }
    }




    private fun performBiaomFallback(userAgent: String) {
        val fallbackBase = ""
        val fallbackUrl = "$fallbackBase/live"
        try {
            val request = Request.Builder()
                .url(fallbackUrl)
                .header("User-Agent", userAgent)
                .header("Origin", fallbackBase)
                .header("Referer", "$fallbackBase/")
                .build()

            // A successful reply is parsed and stored under Biaom even when it yields no matches.
            // An unsuccessful reply or an exception is only logged and leaves the stored list
            // unchanged.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body.string()
                    val fallbackMatches = repository.parseBiaom(html)
                    Log.d("Biaom_Fallback", "Fallback successful, found ${fallbackMatches.size} matches")
                    updateMatchesForSource("Biaom", fallbackMatches)
                } else {
                    Log.e("Biaom_Fallback", "Fallback failed with code ${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.e("Biaom_Fallback", "Fallback exception: ${e.message}")
        }
    }

    /**
     * Never returns null. The Location header of the unfollowed redirector reply becomes the
     * origin; the fallback value is used instead when the header is missing or empty, or when the
     * request throws. The request URL is that origin plus /live, and both paths also write
     * BIAOM_ORIGIN and BIAOM_REFERER.
     */
    private fun fetchBiaomDynamicConfig(c: SourceConfig): SourceConfig {
        val redirector = SportsApi.BIAOM_BASE_URL
        val fallback = ""
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(false)
                .build()

            val request = Request.Builder()
                .url(redirector)
                .header("User-Agent", SportsApi.USER_AGENT_MOZILLA)
                .build()

            val response = reusedClient.newCall(request).execute()
            return response.use { res ->
                val locationHeader = res.header("Location")
                val resolvedDomain = locationHeader?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() } ?: fallback
                SportsApi.BIAOM_ORIGIN = resolvedDomain
                SportsApi.BIAOM_REFERER = "$resolvedDomain/"

                c.copy(
                    url = "$resolvedDomain/live",
                    origin = resolvedDomain,
                    referer = "$resolvedDomain/"
                )
            }
        } catch (e: Exception) {
            SportsApi.BIAOM_ORIGIN = fallback
            SportsApi.BIAOM_REFERER = "$fallback/"

            return c.copy(
                url = "$fallback/live",
                origin = fallback,
                referer = "$fallback/"
            )
        }
    }

    private fun fetchGavangDynamicConfig(c: SourceConfig): SourceConfig? {
        val redirectorUrl = ""
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val request = Request.Builder()
                .url(redirectorUrl)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8")
                .build()

            val response = reusedClient.newCall(request).execute()
            return response.use { res ->

                val finalUrl = res.request.url.toString().trimEnd(*charArrayOf())
                // The origin of the final URL after redirects is taken whatever the status. A
                // chain that ends still on bit.ly is rejected, and a final URL that does not parse
                // throws and gives null.
                val uri = java.net.URI(finalUrl)
                val resolvedOrigin = "${uri.scheme}://${uri.host}"

                if (resolvedOrigin.isEmpty() || resolvedOrigin.contains("bit.ly")) {
                    return null
                }

                SportsApi.GAVANG_ORIGIN = resolvedOrigin
                SportsApi.GAVANG_REFERER = "$resolvedOrigin/"

                c.copy(
                    origin = resolvedOrigin,
                    referer = "$resolvedOrigin/"
                )
            }
        } catch (e: Exception) {
            Log.e("Gavang_Config", "Failed to fetch dynamic domain: ${e.message}")
            return null
        }
    }

    /**
     * Follows the S8 redirector and derives the API URL D/api/fixtures/base from the final domain
     * D. The referer keeps the full final URL with a trailing slash, and the common user agent
     * replaces the configured one.
     */
    private fun fetchS8DynamicConfig(c: SourceConfig): SourceConfig? {
        try {
            val reusedClient = client.newBuilder()
                .followRedirects(true)
                .build()

            val request = Request.Builder()
                .url(SportsApi.S8_BASE_URL)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .build()

            return reusedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val finalUrl = response.request.url.toString().trimEnd(*charArrayOf())

                    val newDomain = if (finalUrl.contains("://")) {
                        val uri = java.net.URI(finalUrl)
                        "${uri.scheme}://${uri.host}"
                    } else {
                        finalUrl
                    }

                    if (newDomain.isNotEmpty()) {
                        SportsApi.S8_ORIGIN = newDomain
                        SportsApi.S8_REFERER = if (finalUrl.endsWith("/")) finalUrl else "$finalUrl/"

                        c.copy(
                            url = "$newDomain/api/fixtures/base",
                            origin = newDomain,
                            referer = SportsApi.S8_REFERER,
                            userAgent = SportsApi.USER_AGENT_COMMON
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            return null
        }
    }



    /**
     * Resolves the Giovang domain with a 5-second connect timeout. Trailing slashes are trimmed
     * from the final URL first, so the referer is that URL plus one slash. An unsuccessful reply,
     * a failure, or a domain containing default or parking returns null.
     */
    private fun fetchGiovangDynamicConfig(c: SourceConfig): SourceConfig? {
        val originBase = SportsApi.GIOVANG_BASE_URL
        try {
            val originClient = client.newBuilder().followRedirects(true).connectTimeout(5, TimeUnit.SECONDS).build()
            val originReq = Request.Builder().url(originBase).header("User-Agent", SportsApi.USER_AGENT_COMMON).build()
            
            originClient.newCall(originReq).execute().use { resp ->
                val dynamicUrl = resp.request.url.toString()
                if (resp.isSuccessful) {
                    val dynamic = dynamicUrl.trimEnd('/')
                    // Reduce the resolved URL to scheme and host for the Origin header
                    val domain = try {
                        val parsed = java.net.URI(dynamic)
                        if (parsed.host != null) "${parsed.scheme}://${parsed.host}" else dynamic
                    } catch (e: Exception) { dynamic }
                    
                    if (domain.isNotEmpty() && !domain.contains("default") && !domain.contains("parking")) {
                        com.example.hongtv.network.SportsApi.GIOVANG_ORIGIN = domain
                        com.example.hongtv.network.SportsApi.GIOVANG_REFERER = if (dynamic.endsWith("/")) dynamic else "$dynamic/"
                        return c.copy(origin = domain, referer = com.example.hongtv.network.SportsApi.GIOVANG_REFERER)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Giovang", "Failed to resolve redirector $originBase: ${e.message}")
        }
        return null
    }

    /**
     * Collects the provider fixture ids of the listing and asks the scores endpoint for all
     * distinct ids in one request. The replies are indexed by providerMatchId for parseS8. Origin
     * and Referer come from the config, else from SportsApi, and are left out when empty.
     */
    private fun fetchS8(c: SourceConfig, body: String): List<Match> {
        val scoresMap = mutableMapOf<String, JSONObject>()
        // First fetch scores
        val idsToFetch = mutableListOf<String>()
        try {
            val root = JSONObject(body)
            val dataArr = root.optJSONArray("data")
            if (dataArr != null && dataArr.length() > 0) {
                for (i in 0 until dataArr.length()) {
                    val m = dataArr.getJSONObject(i)
                    val fid = m.optJSONObject("score_reference_id")?.optString("provider_fixture_id")
                    if (!fid.isNullOrEmpty()) idsToFetch.add(fid)
                }
                if (idsToFetch.isNotEmpty()) {
                    val scoreUrl = SportsApi.getS8ScoresUrl(idsToFetch.distinct())
                    val scoreRequest = Request.Builder().url(scoreUrl).header("User-Agent", c.userAgent)
                    val sOrigin = c.origin ?: SportsApi.S8_ORIGIN
                    if (sOrigin.isNotEmpty()) scoreRequest.header("Origin", sOrigin)
                    val sReferer = c.referer ?: SportsApi.S8_REFERER
                    if (sReferer.isNotEmpty()) scoreRequest.header("Referer", sReferer)
                    
                    client.newCall(scoreRequest.build()).execute().use { sResp ->
                        if (sResp.isSuccessful) {
                            val sBody = sResp.body.string()
                            val sObj = JSONObject(sBody)
                            sObj.optJSONArray("data")?.let { sArr ->
                                for (i in 0 until sArr.length()) {
                                    val o = sArr.getJSONObject(i)
                                    val pid = o.optString("providerMatchId")
                                    if (pid.isNotEmpty()) scoresMap[pid] = o
                                }
                            }
                        }
                    }
                }
            }
        } catch (scoreEx: Exception) { }

        // Any failure while fetching scores leaves the map partial or empty, and the listing is
        // still parsed.
        return repository.parseS8(body, scoresMap)
    }

    // ── SOCOLIVEDZ API ──
    private suspend fun fetchSocoLive(): List<Match> {
        // Builds SocoLive matches from three sets of data: the match list, the live room list and
        // per-room details. A missing data array in the match list, or any failure outside the
        // room-list step, gives an empty list.
        val headers = mapOf("User-Agent" to SportsApi.USER_AGENT_MOZILLA, "Referer" to SportsApi.SOCOLIVE_REFERER)
        return try {
            // Fetch all matches
            val req = Request.Builder().url(SportsApi.getSocoLiveMatchesUrl())
            headers.forEach { (k, v) -> req.header(k, v) }
            // The status is not checked. A body that is not JSON fails the parse and ends in an
            // empty list.
            val body = client.newCall(req.build()).execute().use { it.body.string() }
            val data = cleanJsonp(body)
            val root = JSONObject(data)
            val arr = root.optJSONArray("data") ?: throw Exception()
            
            // Group matches by roomNum (anchors)
            val roomMatches = mutableMapOf<String, org.json.JSONArray>()
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                // Each match is added under every room whose anchor has a roomNum and a non-blank
                // nickName, so a match with two such anchors appears under two rooms.
                val anchors = m.optJSONArray("anchors") ?: continue
                for (j in 0 until anchors.length()) {
                    val a = anchors.getJSONObject(j)
                    val anchor = a.optJSONObject("anchor") ?: continue
                    val rn = anchor.optString("roomNum")
                    if (rn.isNotEmpty() && a.optString("nickName").trim().isNotEmpty()) {
                        roomMatches.getOrPut(rn) { org.json.JSONArray() }.put(m)
                    }
                }
            }
            
            // Fetch the live room list, keyed by roomNum
            val roomInfos = mutableMapOf<String, JSONObject>()
            // The room list is optional: if it fails, roomInfos stays empty and parsing goes on.
            // Its data object maps keys to arrays of rooms, and a repeated roomNum keeps the last
            // one.
            try {
                val rReq = Request.Builder().url(SportsApi.SOCOLIVE_API_URL)
                headers.forEach { (k, v) -> rReq.header(k, v) }
                val rBody = client.newCall(rReq.build()).execute().use { it.body.string() }
                val rJ = JSONObject(cleanJsonp(rBody))
                val rData = rJ.optJSONObject("data")
                if (rData != null) {
                    val keys = rData.keys()
                    while(keys.hasNext()) {
                        val item = rData.optJSONArray(keys.next())
                        if (item != null) {
                            for (k in 0 until item.length()) {
                                val iObj = item.getJSONObject(k)
                                val n = iObj.optString("roomNum")
                                if (n.isNotEmpty()) roomInfos[n] = iObj
                            }
                        }
                    }
                }
            } catch (e: Exception) { }
            
            val roomDetails = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()
            // fetchSocoLiveAll fills roomDetails inside this scope, so all its work is done before
            // the rooms are parsed.
            kotlinx.coroutines.coroutineScope {
                fetchSocoLiveAll(roomMatches, roomDetails)
            }
            
            val matches = mutableListOf<Match>()
            // Rooms without info get an empty JSONObject, and details may be null for a room that
            // fetchSocoLiveAll did not fill.
            for (r in roomMatches.keys) matches.addAll(repository.parseSocoLive(r, roomMatches[r]!!, roomInfos[r]?: JSONObject(), roomDetails[r]))
            matches
        } catch (e: Exception) { emptyList() }
    }


    /**
     * Sports screen state: Loading until the first emission with matches, then Success with the
     * filtered, deduplicated and sorted list.
     */
    sealed class UiState {
        object Loading : UiState()
        data class Success(val matches: List<Match>) : UiState()
    }

    /**
     * Film screen state. This class itself sets only Loading, and reads Success to count the
     * loaded films.
     */
    sealed class FilmUiState {
        object Loading : FilmUiState()
        data class Success(val films: List<Film>) : FilmUiState()
        data class Error(val message: String) : FilmUiState()
    }


    private fun fetchLiveScores() {
        // Only one live-score poll runs at a time, and a new call restarts the 2 s wait.
        liveScoreJob?.cancel()
        liveScoreJob = viewModelScope.launch(Dispatchers.IO) {
            delay(2000)
            // Takes a snapshot of every source's matches after the 2-second wait, so sources
            // stored during the wait are included.
            val currentMatches = allMatchesMap.values.flatten()
            val livescoreIds = currentMatches.mapNotNull { it.referenceId }
                .filter { it.isNotEmpty() }
                .distinct()

            // With no reference ids there is no request and no emission.
            if (livescoreIds.isEmpty()) return@launch

            try {
                // Ids are joined with '-', for example "12-34-56".
                Request.Builder()
                    .url("https://data.livestats.online/api/v1/fixtures?by=ids&value=${livescoreIds.joinToString("-")}")
                    .header("User-Agent", SportsApi.USER_AGENT_MOZILLA)
                    .build()
                    .let { client.newCall(it).execute() }
                    .use { response ->
                        if (!response.isSuccessful) return@launch
                        val body = response.body.string()
                        // A reply without a results array ends the poll without changes.
                        val data = JSONObject(body).optJSONArray("results") ?: return@launch

                        val liveMap = mutableMapOf<String, JSONObject>()
                        for (i in 0 until data.length()) {
                            data.getJSONObject(i).let {
                                // When several results share a fixture id, the later one replaces
                                // the earlier one.
                                val fid = it.optJSONObject("fixture")?.optString("id") ?: ""
                                liveMap[fid] = it
                            }
                        }

                        var changed = false
                        for (key in allMatchesMap.keys) {
                            val updated = allMatchesMap[key]?.map { match ->
                                val refId = match.referenceId ?: return@map match
                                val result = liveMap[refId] ?: return@map match
                                val goals = result.optJSONObject("goals")
                                val fixture = result.optJSONObject("fixture")
                                val status = fixture?.optJSONObject("status")
                                // optInt gives 0 for a missing side, so goals of 2 and 1 read "2 -
                                // 1", and a goals object without away reads "2 - 0".
                                val score = "${goals?.optInt("home", 0)} - ${goals?.optInt("away", 0)}"
                                val statusShort = status?.optString("short") ?: ""
                                // Any other short status, including an empty one, counts as live.
                                val isLive = statusShort !in listOf("NS","FT","AET","PEN","CANC")
                                // An unchanged match keeps its instance and leaves changed false,
                                // so an identical poll triggers no emission.
                                if (match.score == score && match.isLive == isLive) return@map match
                                changed = true
                                match.copy(
                                    score = score,
                                    isLive = isLive,
                                    elapsed = status?.let { s ->
                                        val e = s.optInt("elapsed", 0)
                                        // For example, elapsed 67 becomes "67'". A zero or missing
                                        // value gives null.
                                        if (e > 0) "$e'" else null
                                    }
                                )
                            } ?: emptyList()
                            // Each source's list is replaced as a whole. ConcurrentHashMap allows
                            // writing back while iterating its keys.
                            allMatchesMap[key] = updated
                        }
                        // One emission covers all the sources updated by this poll.
                        if (changed) emitCurrentState()
                    }
            } catch (e: Exception) {
                // Network or parse failure: skip this refresh
            }
        }
    }

    // Strips a JSONP wrapper, keeping the text between the first '(' and the last ')'
    internal fun cleanJsonp(raw: String): String {
        // For example, cb({"a":1}); is trimmed, its first '(' and last ')' are found, and {"a":1}
        // is returned.
        var s = raw.trim()
        val a = s.indexOf("(")
        val b = s.lastIndexOf(")")
        // Without a parenthesised wrapper, the trimmed input is returned unchanged.
        if (a != -1 && b != -1 && b > a) s = s.substring(a + 1, b)
        return s
    }

    internal fun updateMatchesForSource(source: String, matches: List<Match>) {
        // Replaces the source's whole list, so an empty list clears that source's matches from the
        // next emission.
        allMatchesMap[source] = matches
        emitCurrentState()
    }

    internal fun emitCurrentState() {
        // Cancelling the pending emit and waiting 600 ms merges bursts of source and score updates
        // into one emission. Only the last call within the window publishes.
        emitJob?.cancel()
        // The filtering and sorting run on the default dispatcher.
        emitJob = viewModelScope.launch(Dispatchers.Default) {
            delay(600)

            val nowMillis = System.currentTimeMillis()
            val vnTimezone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh")
            // Midnight today in Vietnam time, used to place matches in the today group.
            val calendar = Calendar.getInstance(vnTimezone).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val todayStartMillis = calendar.timeInMillis

            // ConcurrentHashMap iterates its values in no defined order, so when sources share an
            // id, which copy survives is not fixed by insertion order.
            val flatList = allMatchesMap.values.flatten()
            // Nothing is published while the first load is still empty, so the UI stays in Loading
            // rather than showing an empty list.
            if (flatList.isEmpty() && _uiState.value is UiState.Loading) return@launch

            // Keep live matches and unfinished ones that did not start more than 3 hours ago
            val recentMatches = flatList.filter { match ->
                if (match.isLive) return@filter true

                // Upper-casing lets the finish markers match regardless of the source's casing.
                val startStr = (match.startTime ?: "").uppercase()
                
                // Any start time text that contains one of these markers counts as finished,
                // wherever the marker appears.
                val isFinished = startStr.contains("FT") ||
                        startStr.contains("KẾT THÚC") ||
                        startStr.contains("HẾT GIỜ") ||
                        startStr.contains("FINISHED") ||
                        startStr.contains("HẾT HIỆP")
                if (isFinished) return@filter false

                // Timestamps are compared with currentTimeMillis, so they are in milliseconds. For
                // example, at 20:00 a non-live match with a 16:30 timestamp is 3.5 hours old and
                // dropped, while one from 17:30 is kept.
                val matchStartTimestamp = match.timestamp
                // This equals 10,800,000 ms.
                val timeWindowMs = 3 * 60 * 60 * 1000L // 3 hours
                // A timestamp of 0 or less is treated as unknown, so such matches are never
                // dropped for age.
                if (matchStartTimestamp > 0 && nowMillis - matchStartTimestamp > timeWindowMs) return@filter false

                return@filter true
            }

            // The first occurrence of each id wins, following the map's value order.
            val deduplicatedList = recentMatches.distinctBy { it.id }

            // Sort order:
            // 1. Live matches, then today's (Vietnam time) or already started ones, then later ones,
            //    then those without a timestamp
            // 2. Live matches by descending timestamp
            // 3. Other matches by ascending timestamp
            val sortedList = deduplicatedList.sortedWith(
                compareBy<Match> { match ->
                    when {
                        // Groups are 0 for live, 1 for today or already started, 2 for future days
                        // and 3 for no timestamp. For example, live matches at 19:00 and 20:00
                        // list 20:00 first. Non-live matches at 18:00 yesterday and 21:00 today
                        // are both in group 1 and list 18:00 first.
                        match.isLive -> 0
                        match.timestamp <= 0L -> 3
                        else -> {
                            // The match's own day start in Vietnam time, compared with today's to
                            // choose between groups 1 and 2.
                            val matchDayStart = Calendar.getInstance(vnTimezone).apply {
                                timeInMillis = match.timestamp
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }.timeInMillis
                            // For example, a match later today gets 1, one that started yesterday
                            // also gets 1, and one tomorrow gets 2.
                            if (matchDayStart == todayStartMillis || match.timestamp <= nowMillis) 1 else 2
                        }
                    }
                }
                .thenByDescending { if (it.isLive) it.timestamp else 0L }
                .thenBy { if (it.isLive) 0L else it.timestamp.takeIf { t -> t > 0 } ?: Long.MAX_VALUE }
                .thenBy { it.startTime ?: "" }
            )

            // The state is published on the main thread.
            withContext(Dispatchers.Main) {
                // Once any match is held, a list that filters down to nothing is still published
                // as an empty Success.
                _uiState.value = UiState.Success(sortedList)
            }
        }
    }


}
