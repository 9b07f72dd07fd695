/*
 * Plays a match, a TV channel, a second corner stream and film episodes through the running
 * MainActivity. From the requests WebStandIn logged, it checks which playlists and segments were
 * fetched and with which headers. It also checks what the view model kept: the last match, recent
 * channels, episode progress and film history. Each test starts with an empty request log, focus
 * out of touch mode and the update information cleared. Waits advance the main looper by 50 ms per
 * poll, and remote keys are sent at the root node.
 */
package com.example.hongtv

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.hongtv.network.SportsApi
import com.example.hongtv.standin.WebStandIn
import com.example.hongtv.viewmodel.MainViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The player's features through MainActivity as the launcher starts it: what the player asks the
 * stand-in for, with which headers, and what the view model records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlayerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity at each use, so it is the same view model the screen uses.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Before
    fun start() {
        // WebStandIn's log belongs to a shared object started once per class, so it is emptied
        // before each test.
        WebStandIn.requests.clear()
        // A TV remote's keys leave touch mode, in which buttons take no focus.
        rule.runOnUiThread { rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).requestFocusFromTouch() }
        // Clears the update information on the UI thread, so no update offer is part of what these
        // tests see.
        rule.runOnUiThread { viewModel.clearUpdateInfo() }
    }

    /** Waits with the clock moving on, so the player's own thread gets on too. */
    private fun await(what: String, done: () -> Boolean) = rule.waitUntil(what, 20_000) {
        // Each poll moves the main looper's clock by 50 ms, so delayed posts from the player run
        // between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    private fun click(text: String) {
        // Only clickable nodes whose text contains the words match, so a plain label with the same
        // text is skipped.
        val node = hasText(text, substring = true) and hasClickAction()
        await(text) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // The first match in tree order is the one clicked.
        rule.onAllNodes(node)[0].performClick()
    }

    /** The player's requests for [path] (its interceptor adds Sec-Fetch-Mode to a playlist's). */
    private fun played(host: String, path: String) =
        WebStandIn.requests.filter { it.host == host && it.pathAndQuery == path && "sec-fetch-mode" in it.headers }

    /**
     * Walks the view tree depth first from the decor view and returns every WebView, because
     * compose's semantics queries do not reach Android views.
     */
    private fun webViews(view: View = rule.activity.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun key(key: Key) {
        // Sends a press and release of the key at the first root node, then waits for the UI to
        // settle.
        rule.onAllNodes(isRoot())[0].performKeyInput { pressKey(key) }
        rule.waitForIdle()
    }

    /**
     * Matches the text exactly, unlike click's substring match.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aMatchPlaysItsBestStreamWithItsSourcesHeadersAndItsRoomsSwitch() {
        // Waits for the match to reach the view model's Success state before looking for it on
        // screen.
        await("the Xoilac match") { (viewModel.uiState.value as? MainViewModel.UiState.Success)?.matches.orEmpty().any { it.id == "xoilac_x101" } }
        // Scrolls until the match card is composed, since cards off screen may be absent from the
        // tree.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Xoilac", substring = true))
        click("Xoilac")
        await("the FHD room") { played("cdn.sports.example", "/xoilac/x101-fhd.m3u8").isNotEmpty() }
        with(played("cdn.sports.example", "/xoilac/x101-fhd.m3u8").first().headers) {
            // Referer, Origin and User-Agent must be the Xoilac values SportsApi defines; the log
            // keeps header names in lower case.
            assertEquals(listOf(SportsApi.XOILAC_REFERER, SportsApi.XOILAC_ORIGIN, SportsApi.USER_AGENT_COMMON),
                listOf(get("referer"), get("origin"), get("user-agent")))
        }
        // Playing the match also made it the last watched one.
        assertEquals("xoilac_x101", viewModel.lastWatchedMatch.value?.id)

        // After OK, the HD room's label is clickable, and choosing it fetches that room's
        // playlist.
        key(Key.DirectionCenter)
        click("BLV Tí (HD)")
        await("the HD room") { played("cdn.sports.example", "/xoilac/x101-hd.m3u8").isNotEmpty() }
        // Back leaves the player. The start screen then offers the match under Xem tiếp, and its
        // Xoá clears the last match and removes the row.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Xem tiếp", substring = true))
        click("Xoá")
        await("last match cleared") { viewModel.lastWatchedMatch.value == null && !shows("Xem tiếp") }
    }

    @Test
    fun aChannelPlaysWithItsUserAgentIsRecordedAndItsListClosesOnBack() {
        rule.onNodeWithText("Truyền hình").performClick()
        click("VTV5")
        await("VTV5") { played("live.tv.example", "/vtv5/index.m3u8").isNotEmpty() }
        // The channel's own user agent is sent, not the common one.
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", played("live.tv.example", "/vtv5/index.m3u8").first().headers["user-agent"])
        // Vừa xem then holds only VTV5.
        await("recorded") { viewModel.tvChannels.value["Vừa xem"]?.map { it.name } == listOf("VTV5") }

        // OK shows the choices that include Tự động. Back hides them and leaves the player with
        // its Đang tải luồng... text.
        key(Key.DirectionCenter)
        assertTrue(shows("Tự động"))
        key(Key.Back)
        assertTrue(!shows("Tự động") && shows("Đang tải luồng..."))
        key(Key.DirectionCenter)
        // Several clickable nodes carry VTV7; the last one in tree order belongs to the list just
        // opened.
        rule.onAllNodes(hasText("VTV7") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        await("VTV7 from the list") { played("live.tv.example", "/vtv7/index.m3u8").isNotEmpty() }
        // The newer channel comes first in Vừa xem.
        await("recorded too") { viewModel.tvChannels.value["Vừa xem"]?.map { it.name } == listOf("VTV7", "VTV5") }
    }

    @Test
    fun aSecondStreamOpensInTheCornerAndTheKeysReachItOnlyFromItsSide() {
        rule.onNodeWithText("Truyền hình").performClick()
        click("VTV1")
        await("VTV1") { played("live.tv.example", "/vtv1/index.m3u8").isNotEmpty() }
        key(Key.DirectionCenter)
        // The third Góc node starts VTV3 in the corner; the wait accepts any request for its
        // playlist.
        rule.onAllNodesWithText("Góc")[2].performClick()
        await("VTV3 in the corner") { WebStandIn.requests.any { it.pathAndQuery == "/vtv3/index.m3u8" } }
        val pip = rule.onNodeWithContentDescription("Luồng phụ")
        // The corner view starts at the bottom right, 24 dp in from both edges.
        val screen = rule.onAllNodes(isRoot())[0].getBoundsInRoot()
        assertEquals(screen.right - 24.dp, pip.getBoundsInRoot().right)
        assertEquals(screen.bottom - 24.dp, pip.getBoundsInRoot().bottom)

        // Corner 0 (bottom right) takes Right, 1 (bottom left) Left, 2 (top left) Up; OK on it moves it on.
        for ((away, toward) in listOf(Key.DirectionUp to Key.DirectionRight, Key.DirectionRight to Key.DirectionLeft, Key.DirectionLeft to Key.DirectionUp)) {
            // In each round, the key away from the corner leaves it unfocused and the key toward
            // it focuses it. OK then moves it to the next corner, and Down is pressed before the
            // next round.
            key(away)
            pip.assertIsNotFocused()
            key(toward)
            pip.assertIsFocused()
            key(Key.DirectionCenter)
            key(Key.DirectionDown)
        }
        // After three moves it sits at the top right, 24 dp below the top and 24 dp in from the
        // right.
        assertEquals(screen.top + 24.dp, pip.getBoundsInRoot().top)
        assertEquals(screen.right - 24.dp, pip.getBoundsInRoot().right)
        // From there Up reaches it, and Back while it has focus closes it.
        key(Key.DirectionUp)
        pip.assertIsFocused()
        key(Key.Back)
        assertTrue(rule.onAllNodesWithContentDescription("Luồng phụ").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun anEpisodeStartsAtItsSavedPositionAndItsProgressIsSaved() {
        // 60,000 ms are saved with no duration; the player should start there and fill in the
        // duration.
        viewModel.updateEpisodeProgress(rule.activity, "bien-lang", "tap-1", "Vietsub #1", 60_000, 0)
        rule.onNodeWithText("Phim").performClick()
        click("Biển Lặng")
        click("Tập 1")
        // Progress keys join the film slug, the server label and the episode slug with
        // underscores.
        val key = "bien-lang_Vietsub #1_tap-1"
        // Nothing saved a 120,000 ms duration, so this value can only come from the player.
        await("progress from the player") { viewModel.episodeProgress.value[key]?.duration == 120_000L }
        assertEquals(60_000L, viewModel.episodeProgress.value[key]!!.position)
        val playlist = played("sing.phimmoi.net", "/bien-lang/1/index.m3u8").first()
        // The playlist request carries the film source's referer.
        assertEquals("https://phim.nguonc.com/", playlist.headers["referer"])
        // 60 s into 30 s segments: the first segment asked for is the third.
        assertEquals("/bien-lang/1/seg-2.ts", WebStandIn.requests.first { it.pathAndQuery.endsWith(".ts") }.pathAndQuery)
        // Playing the episode also puts the film first in history.
        assertEquals("bien-lang", viewModel.historyFilms.value.first().slug)
    }

    @Test
    fun anEmbedOnlyEpisodePlaysTheM3u8ItsPageReveals() {
        rule.onNodeWithText("Phim").performClick()
        click("Tecede")
        click("Bão Cát")
        click("Tập 1")
        // This episode has only an embed page, so it is loaded in a WebView whose client is a
        // StreamWebViewClient.
        await("the embed page") { webViews().any { shadowOf(it).webViewClient is StreamWebViewClient } }
        val page = webViews().first { shadowOf(it).webViewClient is StreamWebViewClient }
        val embed = "https://rophim-api.clubc.org/embed/e1"
        assertEquals(embed, shadowOf(page).lastLoadedUrl)

        // The page reports progress on its console; the first number, 5000, becomes the saved
        // position.
        shadowOf(page).webChromeClient!!.onConsoleMessage(ConsoleMessage("TIME_UPDATE:5000:90000", "", 1, ConsoleMessage.MessageLevel.LOG))
        assertEquals(5_000L, viewModel.episodeProgress.value["bao-cat_Vietsub_tap-1"]!!.position)

        val segment = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://stream.filmworker.example/bao-cat/tap-1/v1/hls/seg-000.ts")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A segment under /hls/ leads the client to its folder's index.m3u8, which the player
        // fetches with the embed page as referer.
        shadowOf(page).webViewClient.shouldInterceptRequest(page, segment)
        await("the page's playlist played") { played("stream.filmworker.example", "/bao-cat/tap-1/index.m3u8").isNotEmpty() }
        assertEquals(embed, played("stream.filmworker.example", "/bao-cat/tap-1/index.m3u8").first().headers["referer"])
    }

    companion object {
        @BeforeClass @JvmStatic
        fun web() = WebStandIn.ensureStarted()
    }
}
