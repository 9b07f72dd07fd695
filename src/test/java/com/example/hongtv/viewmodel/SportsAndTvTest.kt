/*
 * Runs MainViewModel's sports and TV features over every sports source. A new view model starts
 * fetching matches on construction, and the tests poll uiState until the merged list holds the
 * expected ids. The tests then check per-source fields, live scores, stream lookups, the WebView
 * route for a page answering 403, Xoilac's fallback list, TV grouping and history, and the
 * filtering and ordering done by updateMatchesForSource. The SportsApi header helpers and
 * cleanJsonp are checked as plain functions. One test changes the global
 * SportsApi.XOILAC_WEB_DOMAIN and puts it back in a finally block.
 */
package com.example.hongtv.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.hongtv.model.Match
import com.example.hongtv.network.FilmApi
import com.example.hongtv.network.SportsApi
import com.example.hongtv.standin.WebStandIn
import com.example.hongtv.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportsAndTvTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the base of the stream URLs in the served bodies.
     */
    private val cdn = "https://cdn.sports.example/"

    @Before
    fun startWeb() = WebStandIn.ensureStarted()

    /**
     * Yields an empty list until the state is Success.
     */
    private fun MainViewModel.listed() = (uiState.value as? MainViewModel.UiState.Success)?.matches.orEmpty()

    /**
     * Reads the list again after the wait, so the result may hold more than what satisfied the
     * check.
     */
    private fun MainViewModel.listedWhen(what: String, done: (List<Match>) -> Boolean): List<Match> {
        waitUntil(what = what) { done(listed()) }
        return listed()
    }

    /**
     * first throws when the id is absent, which fails the test.
     */
    private fun List<Match>.byId(id: String) = first { it.id == id }

    @Test
    fun refreshListsEverySourceOnceLiveFirstWithoutFinishedOrStale() {
        // Each id is the source prefix plus that source's own match id. 8801 appears under two
        // socolive prefixes and both copies stay, because duplicates are judged by the full id.
        val expected = setOf(
            "vuasanco_v1", "vuasanco_v2", "xoiche_701", "xoiche_702", "saoke_s101", "saoke_s102", "chuoichien_c1", "chuoichien_c2",
            "socolive_m1_8801", "socolive_m1_8802", "socolive_m2_8801", "cola_k1", "cola_k4", "s8_s8a", "s8_s8c",
            "gavang_g1", "gavang_g3", "gavang_g4", "gavang_g5", "gavang33_a1", "gavang33_a2", "xoilac_x101", "xoilac_x102",
            "biaom_b1", "biaom_b2", "giovang_gv1", "giovang_gv2"
        )
        // The wait compares the whole id set, so an extra or a missing match keeps it polling.
        val list = MainViewModel().listedWhen("every source") { l -> l.map { it.id }.toSet() == expected }
        // Equal size with the set shows that no id appears twice.
        assertEquals(expected.size, list.size)
        // The last live index lies below the first non-live index, so every live match comes
        // before every other.
        assertTrue(list.indexOfLast { it.isLive } < list.indexOfFirst { !it.isLive })
        // Every source in SportsApi.SOURCES contributes at least one match.
        assertEquals(SportsApi.SOURCES.map { it.name }.toSet(), list.map { it.source }.toSet())

        val v1 = list.byId("vuasanco_v1")
        assertEquals(listOf("Hà Nội vs Hải Phòng", "19:00 01/06", "V.League 1", "1 - 0", "BLV Tùng", "https://vsc9.com/truc-tiep/v1"),
            listOf(v1.title, v1.startTime, v1.league, v1.score, v1.commentator, v1.matchUrl))
        assertEquals(mapOf("FHD" to "${cdn}vsc/v1-fhd.m3u8", "HD" to "${cdn}vsc/v1-hd.m3u8"), v1.streams)
        // For xoiche, referenceId holds the sources endpoint that is called when the match is
        // watched.
        assertEquals("https://xoiche.tv/api/matches/701/sources", list.byId("xoiche_701").referenceId)
        assertEquals("https://hls.lauthaitv.cc/live/sk101/index.m3u8", list.byId("saoke_s101").streams!!["HD"])
        val s8 = list.byId("s8_s8a")
        assertEquals(listOf("2 - 0", true, "7001"), listOf(s8.score, s8.isLive, s8.referenceId))
        val soco = list.byId("socolive_m1_8802")
        assertEquals(listOf("BLV Minh", "https://socolivedz.com/room/8802", "https://img.sports.example/soco-8802.jpg"),
            listOf(soco.commentator, soco.matchUrl, soco.thumbnailUrl))
        val x101 = list.byId("xoilac_x101")
        assertEquals(listOf("https://xlz.domainkqt.cc/truc-tiep/ha-noi-vs-hai-phong-x101", "https://img.sports.example/hai-phong.png", true),
            listOf(x101.matchUrl, x101.awayLogo, x101.isLive))
        assertEquals("${cdn}biaom/b1.m3u8", list.byId("biaom_b1").streamUrl)
    }

    @Test
    fun liveScoresUpdateScoreStateAndMinute() {
        // The wait is on isLive, so the live-score update has been applied before score and minute
        // are read.
        val k1 = MainViewModel().listedWhen("livestats") { l -> l.any { it.id == "cola_k1" && it.isLive } }.byId("cola_k1")
        assertEquals(listOf("2 - 1", "67'"), listOf(k1.score, k1.elapsed))
    }

    @Test
    fun aPageAnswering403GoesToTheWebViewWhoseBodyListsItsMatches() {
        val vm = MainViewModel()
        // The first page answering 403 is handed over by publishing its URL in webViewFetcherUrl.
        waitUntil(what = "403") { vm.webViewFetcherUrl.value != null }
        val url = vm.webViewFetcherUrl.value!!
        assertEquals("https://xlz.domainkqt.cc/sport/esports/filter/commentator", url)
        // what the WebView reads past the 403: the page's JSON
        vm.onWebViewBodyFetched(url, File(System.getProperty("hongtv.web"), "xlz.domainkqt.cc/sport/esports/filter/commentator").readText())
        val list = vm.listedWhen("esports") { l -> l.any { it.id == "xoilac_e1" } }
        assertEquals("https://xlz.domainkqt.cc/truc-tiep/team-flash-vs-saigon-phantom-e1", list.byId("xoilac_e1").matchUrl)
        // The same body also holds e2, which is not listed.
        assertTrue(list.none { it.id == "xoilac_e2" })
    }

    @Test
    fun watchingAMatchFindsItsStreams() {
        val vm = MainViewModel()
        val ids = listOf("xoilac_x101", "xoilac_x102", "xoiche_701", "xoiche_702", "socolive_m1_8801", "socolive_m1_8802", "giovang_gv1", "giovang_gv2")
        val list = vm.listedWhen("matches to watch") { l -> ids.all { id -> l.any { it.id == id } } }
        // fetchXoilacStreams suspends and returns its map, so it runs in runBlocking, while the
        // other fetchers take callbacks.
        runBlocking {
            val x = "${cdn}xoilac/x101-"
            // The names join the commentator with the quality tags, and a separate server keeps
            // its own name.
            assertEquals(mapOf("BLV Tí" to "${x}blv.m3u8", "BLV Tí (SD)" to "${x}sd.m3u8", "BLV Tí (HD)" to "${x}hd.m3u8",
                "BLV Tí (FHD)" to "${x}fhd.m3u8", "Server 2" to "${x}server2.m3u8"), vm.fetchXoilacStreams(list.byId("xoilac_x101")))
            // A match without streams gives null rather than an empty map.
            assertNull(vm.fetchXoilacStreams(list.byId("xoilac_x102")))
        }
        val got = mutableMapOf<String, Map<String, String>?>()
        vm.fetchXoicheStreams(list.byId("xoiche_701")) { got["xoiche"] = it }
        vm.fetchXoicheStreams(list.byId("xoiche_702")) { got["xoiche none"] = it }
        // Without a xoiche sources reference this lookup is not expected to call back. The wait
        // stops at 6 of the 7 keys, and the null check below leaves this key out.
        vm.fetchXoicheStreams(list.byId("giovang_gv1")) { got["no sources url"] = it }
        vm.fetchSocoLiveStreams(list.byId("socolive_m1_8801")) { got["soco"] = it }
        vm.fetchSocoLiveStreams(list.byId("socolive_m1_8802")) { got["soco none"] = it }
        vm.fetchGiovangStreams(list.byId("giovang_gv1")) { got["giovang"] = it }
        vm.fetchGiovangStreams(list.byId("giovang_gv2")) { got["giovang none"] = it }
        waitUntil(what = "streams") { got.size == 6 }
        assertEquals(mapOf("FHD" to "${cdn}xoiche/701-fhd.m3u8", "HD" to "${cdn}xoiche/701-hd.m3u8"), got["xoiche"])
        assertEquals(mapOf("FHD" to "${cdn}soco/8801-fhd.m3u8", "HD" to "${cdn}soco/8801-hd.m3u8",
            "HD_FLV" to "${cdn}soco/8801-hd.flv", "SD_FLV" to "${cdn}soco/8801.flv"), got["soco"])
        assertEquals(mapOf("Server 1" to "${cdn}giovang/gv1-fhd.m3u8", "Server 2" to "${cdn}giovang/gv1-hd.m3u8"), got["giovang"])
        assertEquals(setOf("xoiche none", "soco none", "giovang none"), got.filterValues { it == null }.keys)
    }

    @Test
    fun tvChannelsAreGroupedAndTheLastWatchedComesFirst() {
        val vm = MainViewModel()
        waitUntil(what = "channels") { vm.tvChannels.value.isNotEmpty() }
        val groups = vm.tvChannels.value
        assertEquals(listOf("VTV1", "VTV2", "VTV3", "VTV5", "VTV7"), groups["VTV"]!!.map { it.name })
        // THỂ THAO holds exactly two channels, and its second is also HTV's first, so one channel
        // can sit in two groups.
        val (cab, htv) = groups["THỂ THAO"]!!
        assertEquals(htv, groups["HTV"]!!.first())
        vm.addTvHistory(context, cab)
        // addTvHistory fills a "Vừa xem" group with the latest channel first, as the next wait
        // shows.
        waitUntil(what = "first watched") { vm.tvChannels.value["Vừa xem"] == listOf(cab) }
        vm.addTvHistory(context, htv)
        waitUntil(what = "last watched") { vm.tvChannels.value["Vừa xem"] == listOf(htv, cab) }

        val fresh = MainViewModel()
        fresh.loadTvHistory(context)
        waitUntil(what = "history read back") { fresh.tvChannels.value["Vừa xem"] == listOf(htv, cab) }
        // The recent group is placed before every other group.
        assertEquals("Vừa xem", fresh.tvChannels.value.keys.first())
    }

    @Test
    fun xoilacFallsBackToTheFbListWhenItsDomainListsNothing() {
        // the cached domain now answers a notice without matches, and no host of the FB list serves Xoilac's pages
        val before = SportsApi.XOILAC_WEB_DOMAIN
        // Pointing the global domain at the first base URL makes the direct list come back empty.
        SportsApi.XOILAC_WEB_DOMAIN = SportsApi.XOILAC_BASE_URLS[0]
        try {
            val list = MainViewModel().listedWhen("FB list") { l -> l.any { it.id == "xoilac_fb1" } && l.any { it.id == "xoilac_fb2" } }
            val fb1 = list.byId("xoilac_fb1")
            assertEquals(listOf("Thanh Hóa vs Quảng Nam", true), listOf(fb1.title, fb1.isLive))
            assertEquals(mapOf("FHD" to "${cdn}fb/fb1-fhd.m3u8", "HD" to "${cdn}fb/fb1-hd.m3u8"), fb1.streams)
            // fb3 is left out, and no match from the regular Xoilac list appears.
            assertTrue(list.none { it.id == "xoilac_fb3" || it.id == "xoilac_x101" })
        } finally {
            SportsApi.XOILAC_WEB_DOMAIN = before
        }
    }

    @Test
    fun emitDropsFinishedAndStaleKeepsTheFirstOfAnIdAndSortsLiveFirst() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        // Every id is prefixed with t_ so these matches can be picked out from those the sources
        // deliver at the same time.
        fun m(id: String, ts: Long, live: Boolean = false, start: String? = null, title: String = id) =
            Match("t_$id", title, "A", "B", startTime = start, isLive = live, timestamp = ts)
        val vm = MainViewModel()
        // Kept: none (timestamp 0), later (48 h ahead), oldLive (30 h old but live) and recent (2
        // h old). Dropped: stale (4 h old), the three matches with finished start texts, and the
        // second recent.
        vm.updateMatchesForSource("Test", listOf(
            m("none", 0), m("later", now + 48 * hour), m("stale", now - 4 * hour), m("ft", now + hour, start = "ft"),
            m("over", now + hour, start = "Kết thúc"), m("half", now + hour, start = "Hết hiệp 2"), m("oldLive", now - 30 * hour, live = true),
            m("recent", now - 2 * hour, title = "first"), m("recent", now - hour, title = "second"), m("newLive", now - hour, live = true)
        ))
        val mine = vm.listedWhen("test matches") { l -> l.any { it.id == "t_none" } }.filter { it.id.startsWith("t_") }
        // Live matches come newest first, and the rest run soonest first with the zero timestamp
        // last.
        assertEquals(listOf("t_newLive", "t_oldLive", "t_recent", "t_later", "t_none"), mine.map { it.id })
        assertEquals("first", mine[2].title)
    }

    @Test
    fun headersFollowTheSourceThenTheStreamHost() {
        val cola = "https://cola.example/a.m3u8"
        // A non-empty page is the Xoiche referer, and an empty page falls back to XOICHE_REFERER.
        assertEquals("https://xoiche.tv/truc-tiep/1", SportsApi.getRefererForSource("Xoiche", "https://xoiche.tv/truc-tiep/1", cola))
        assertEquals(SportsApi.XOICHE_REFERER, SportsApi.getRefererForSource("Xoiche", "", cola))
        // The stream host can override the source: this media host gets SAOKE_REFERER even under
        // Xoilac.
        assertEquals(SportsApi.SAOKE_REFERER, SportsApi.getRefererForSource("Xoilac", null, "https://sk.mediastation.live/a.m3u8"))
        // For Cola, a /live/ path on an unknown host gets XOILAC_REFERER.
        assertEquals(SportsApi.XOILAC_REFERER, SportsApi.getRefererForSource("Cola", null, "https://cdn.example/live/a.m3u8"))
        // ChuoiChien always uses its own site and ignores the page.
        assertEquals("https://live.chuoichien.tv/", SportsApi.getRefererForSource("ChuoiChien", "https://other.example/1", cola))
        // S8 with an empty page gets an empty referer, not null.
        assertEquals("", SportsApi.getRefererForSource("S8", "", cola))
        assertEquals("https://page.example/1", SportsApi.getRefererForSource("Other", "https://page.example/1", cola))

        // Gavang33 gets XOILAC_ORIGIN whatever the page.
        assertEquals(SportsApi.XOILAC_ORIGIN, SportsApi.getOriginForSource("Gavang33", "https://pro5cdn.example/a.m3u8", ""))
        assertEquals("https://live.chuoichien.tv", SportsApi.getOriginForSource("ChuoiChien", cola, ""))
        // Otherwise the origin is the page's scheme and host without the path, and it is null when
        // the page is empty.
        assertEquals("https://page.example", SportsApi.getOriginForSource("Cola", cola, "https://page.example/x/"))
        assertNull(SportsApi.getOriginForSource("Cola", cola, ""))

        // Cola's own stream host gets the Mozilla agent, while a /live/ path gets the common one.
        // S8 always gets the common agent, and a film source label defers to FilmApi.getUserAgent.
        assertEquals(SportsApi.USER_AGENT_MOZILLA, SportsApi.getUserAgentForSource("Cola", cola))
        assertEquals(SportsApi.USER_AGENT_COMMON, SportsApi.getUserAgentForSource("Cola", "https://cdn.example/live/a.m3u8"))
        assertEquals(SportsApi.USER_AGENT_COMMON, SportsApi.getUserAgentForSource("S8", cola))
        assertEquals(FilmApi.getUserAgent(), SportsApi.getUserAgentForSource("KKPHIM", cola))
    }

    @Test
    fun cleanJsonpKeepsWhatTheOuterParenthesesHold() {
        val vm = MainViewModel()
        // Only the outermost parentheses are stripped, so a parenthesis inside a string value
        // survives. The name before them, the whitespace and the trailing semicolon are dropped.
        assertEquals("{\"a\":\"(b)\"}", vm.cleanJsonp(" detail({\"a\":\"(b)\"}); "))
        // Plain JSON only loses its surrounding whitespace.
        assertEquals("{\"a\":1}", vm.cleanJsonp("\n{\"a\":1}\n"))
        // When the closing parenthesis comes before the opening one, the text is returned
        // unchanged.
        assertEquals(")x(", vm.cleanJsonp(")x("))
    }
}
