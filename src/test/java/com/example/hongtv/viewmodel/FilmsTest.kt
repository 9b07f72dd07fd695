/*
 * Runs MainViewModel end to end on the Films tab under Robolectric. The helpers read the view
 * model's flows: filmState for the latest list, categorizedFilms for the rows keyed by label, and
 * loadingCategories and reachedEndCategories for paging state. The view model loads in the
 * background, so every step polls with waitUntil instead of asserting right after a call. The
 * tests cover the start screen, paging, search, details (including a 403 read through a WebView
 * callback) and switching to every other source.
 */
package com.example.hongtv.viewmodel

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.example.hongtv.ViewModelWebViewClient
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import com.example.hongtv.network.FilmApi
import com.example.hongtv.standin.WebStandIn
import com.example.hongtv.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Films tab's features through MainViewModel as the app creates it, over the data in stubs/web. */
@RunWith(RobolectricTestRunner::class)
class FilmsTest {
    /**
     * The application context builds the WebView and is passed to setFilmSource.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startWeb() = WebStandIn.ensureStarted()

    /**
     * This yields an empty list while the state is anything but Success, so a wait on it keeps
     * polling instead of throwing.
     */
    private fun MainViewModel.slugs() = (filmState.value as? MainViewModel.FilmUiState.Success)?.films.orEmpty().map { it.slug }
    /**
     * A label with no entry reads as an empty row.
     */
    private fun MainViewModel.row(label: String) = categorizedFilms.value[label].orEmpty().map { it.slug }
    /**
     * Unlike slugs, this casts hard and throws before the list has loaded, so it is called only
     * after a wait.
     */
    private fun MainViewModel.film(i: Int) = (filmState.value as MainViewModel.FilmUiState.Success).films[i]

    /** Waits for the latest list and the first two category rows; returns those rows' labels. */
    private fun MainViewModel.awaitDashboard(): List<String> {
        waitUntil(what = "latest list") { slugs().isNotEmpty() && categorizedFilms.value.size >= 2 }
        // These are the first two labels in the map's iteration order, which the expected labels
        // in the tests rely on.
        val firstTwo = categorizedFilms.value.keys.take(2)
        // MotChill leaves its rows to the screen, which fetches a row when it shows.
        if (currentFilmSource.value.id == "motchild") firstTwo.forEach { fetchCategoryData(it) }
        // Also waiting for loadingCategories to empty ensures that no row fetch is still running
        // when the caller asserts or pages on.
        waitUntil(what = "first two rows") { firstTwo.all { row(it).isNotEmpty() } && loadingCategories.isEmpty() }
        return firstTwo
    }

    /**
     * Turns the callback-based fetchFilmDetail into a blocking call. done is tracked apart from
     * result because a null detail is a valid answer.
     */
    private fun MainViewModel.detail(film: Film): FilmDetail? {
        var result: FilmDetail? = null
        var done = false
        fetchFilmDetail(film) { result = it; done = true }
        waitUntil(what = "detail of ${film.slug}") { done }
        return result
    }

    @Test
    fun startFillsTheLatestListAndTheFirstTwoCategoryRows() {
        // Nothing is called after construction: the view model loads the first source in SOURCES
        // on its own.
        val vm = MainViewModel()
        assertEquals(listOf("Âu Mỹ", "Hàn Quốc"), vm.awaitDashboard())
        assertEquals(listOf("bien-lang", "mua-gio-chuong", "pho-dem"), vm.slugs())
        assertEquals(listOf("chuyen-tau-cuoi", "thanh-pho-ngu"), vm.row("Âu Mỹ"))
        assertEquals(listOf("hoa-tuyet", "nguoi-gac-den"), vm.row("Hàn Quốc"))
        // Only the first two rows are fetched at start; the rest stay empty until they are
        // requested.
        assertTrue(vm.categorizedFilms.value.values.drop(2).all { it.isEmpty() })
        with(vm.film(0)) {
            assertEquals("Biển Lặng", name)
            assertEquals("https://phim.nguonc.com/public/images/Film/bien-lang.jpg", thumbUrl)
            assertEquals("Một làng chài & những mùa biển lặng.", description)
            assertEquals("Hoàn tất (2/2)", currentEpisode)
        }
    }

    @Test
    fun scrollingAppendsTheNextPageAndStopsAtAnEmptyOne() {
        val vm = MainViewModel()
        vm.awaitDashboard()
        // Page 2 adds one film to the two already in the row. The page after it is empty, and that
        // empty page is what marks the row as ended.
        vm.loadMoreCategory("Âu Mỹ")
        waitUntil(what = "row page 2") { vm.row("Âu Mỹ").size == 3 && vm.loadingCategories.isEmpty() }
        assertEquals("den-bien", vm.row("Âu Mỹ")[2])
        vm.loadMoreCategory("Âu Mỹ")
        waitUntil(what = "row end") { "Âu Mỹ" in vm.reachedEndCategories }

        // Page 2 of the latest list appends two films after the first three, keeping their order.
        vm.loadNextPage()
        waitUntil(what = "latest page 2") { vm.slugs().size == 5 }
        assertEquals(listOf("bien-lang", "mua-gio-chuong", "pho-dem", "song-xa", "nui-mo"), vm.slugs())
        // Page 3 is empty; scrolling on must not go to page 4 (whose film would then be appended).
        repeat(75) { vm.loadNextPage(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(5, vm.slugs().size)
        // Paging the latest list leaves the category rows as they were.
        assertEquals(3, vm.row("Âu Mỹ").size)
    }

    @Test
    fun searchListsResultsAndAnEmptyKeywordClearsThem() {
        val vm = MainViewModel()
        vm.searchFilms("bien")
        // searchingKeyword is set at once, before any answer arrives.
        assertEquals("bien", vm.searchingKeyword.value)
        waitUntil(what = "search results") { vm.searchResults.value.isNotEmpty() }
        assertEquals(listOf("bien-lang", "den-bien"), vm.searchResults.value.map { it.slug })
        assertFalse(vm.isSearching.value)
        vm.searchFilms("khong-co")
        // A search answered 404 has no results to wait for, so the wait is on isSearching turning
        // false.
        waitUntil(what = "a search answered 404 ends") { !vm.isSearching.value }
        vm.searchFilms("")
        // An empty keyword clears the results and the keyword without waiting.
        assertTrue(vm.searchResults.value.isEmpty())
        assertNull(vm.searchingKeyword.value)
    }

    @Test
    fun detailGivesEpisodeGroupsAndA403GoesThroughTheWebViewFetcher() {
        val vm = MainViewModel()
        vm.awaitDashboard()
        val detail = vm.detail(vm.film(0))!!
        assertEquals(listOf("Vietsub #1", "Thuyết Minh #1"), detail.episodes.map { it.serverName })
        assertEquals(listOf("1", "2"), detail.episodes[0].items.map { it.name })
        // The first episode keeps the m3u8 link from the detail body as given.
        assertEquals("https://sing.phimmoi.net/bien-lang/1/index.m3u8", detail.episodes[0].items[0].m3u8Url)
        assertEquals("Tâm Lý, Gia Đình", detail.film.categories)
        assertEquals("Phim bộ", detail.film.format)
        assertEquals("Việt Nam", detail.film.country)

        // mua-gio-chuong answers 403: the WebView reads it, and its body answers the callback (the
        // pending film is waited for, since a sports page answering 403 may take the URL later)
        val refused = vm.film(1)
        val url = "https://phim.nguonc.com/api/film/mua-gio-chuong"
        // This is the same file the direct request would have read, fed in as the page body.
        val body = File(System.getProperty("hongtv.web", "stubs/web"), "phim.nguonc.com/api/film/mua-gio-chuong").readText()
        var viaWebView: FilmDetail? = null
        vm.fetchFilmDetail(refused) { viaWebView = it }
        // pendingFilm is set only once the request has been handed to the WebView, so feeding the
        // body any earlier would find no film waiting.
        waitUntil(what = "WebView fetcher url") { vm.pendingFilm == refused }
        // the WebView hands the page text (indented with tabs) over JSON-encoded, as evaluateJavascript does
        val page = WebView(context)
        // Calling onPageFinished directly makes the client evaluate JavaScript on the page.
        // Robolectric's shadow records the callback, which is then answered with the JSON-quoted
        // body.
        ViewModelWebViewClient(vm).onPageFinished(page, url)
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(body))
        waitUntil(what = "detail from the WebView") { viaWebView != null }
        assertEquals("Mùa Gió Chướng", viaWebView!!.film.name)
        assertEquals(listOf("Vietsub #1", "Vietsub #2"), viaWebView!!.episodes.map { it.serverName })
        // pendingFilm is cleared once the body has been used, so the next request starts clean.
        assertNull(vm.pendingFilm)

        var failed = false
        vm.fetchFilmDetail(refused) { failed = it == null }
        waitUntil(what = "WebView fetcher url again") { vm.pendingFilm == refused }
        // A failed WebView fetch for the pending URL answers the waiting callback with null.
        vm.onWebViewFetchFailed(url)
        waitUntil(what = "null detail after a failed fetch") { failed }
    }

    @Test
    fun setFilmSourceSwitchesEveryListSearchAndDetailToThatSource() {
        val vm = MainViewModel()
        vm.awaitDashboard()
        // source id to: latest list, first two rows, search "bien", detail of the first film (groups: episodes)
        val expected = mapOf(
            "kkphim" to listOf(listOf("ngon-hai-dang", "gio-bac"), listOf("trang-khuyet", "ben-do"), listOf("bien-goi"),
                listOf("#Hà Nội (Vietsub): 1 2", "#Hà Nội (Lồng Tiếng): 1")),
            "vsmov" to listOf(listOf("canh-dieu", "doi-cat"), listOf("may-troi", "suong-som"), listOf("bien-dem"),
                listOf("#VSMov (Vietsub): 1 2", "#Dự Phòng (Vietsub): 1")),
            "tecede" to listOf(listOf("bao-cat", "den-long"), listOf("kiem-khach", "hem-nui"), listOf("bien-lang", "den-bien"),
                listOf("Vietsub: 1 2", "Thuyết Minh: 1 2")),
            "motchild" to listOf(listOf("https://motchillw.sh/phim/lua-rung", "https://motchillw.sh/phim/tieng-vong"),
                listOf("https://motchillw.sh/phim/lua-rung", "https://motchillw.sh/phim/con-loc"),
                listOf("https://motchillw.sh/phim/bien-lua"), listOf("Vietsub #1: Tập 1 Tập 2", "Dự phòng: Tập 1 Tập 2")),
        )
        // drop(1) skips the first source, which is already loaded. The sources are switched in
        // turn on one view model, so each switch must replace every list left by the one before.
        for (source in FilmApi.SOURCES.drop(1)) {
            // The four expected lists are the latest slugs, the first slug of each of the two
            // rows, the search slugs and the rendered episode groups.
            val (latest, rows, found, groups) = expected.getValue(source.id)
            vm.setFilmSource(context, source)
            assertEquals(source, vm.currentFilmSource.value)
            val labels = vm.awaitDashboard()
            assertEquals(latest, vm.slugs())
            assertEquals(rows, labels.map { vm.row(it)[0] })
            vm.searchFilms("bien")
            waitUntil(what = "${source.id} search") { vm.searchResults.value.isNotEmpty() }
            assertEquals(found, vm.searchResults.value.map { it.slug })
            val detail = vm.detail(vm.film(0))!!
            // Each group renders as its name, a colon, then each episode name preceded by a space,
            // such as "Vietsub: 1 2".
            assertEquals(groups, detail.episodes.map { g -> g.serverName + ":" + g.items.joinToString("") { " " + it.name } })
        }
    }
}
