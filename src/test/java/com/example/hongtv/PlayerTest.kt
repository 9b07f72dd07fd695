package com.example.hongtv

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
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
 * The player's jobs through MainActivity as the launcher starts it: what the player asks the
 * stand-in for, with which headers, and what the view model records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlayerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Before
    fun start() {
        WebStandIn.requests.clear()
        rule.runOnUiThread { viewModel.clearUpdateInfo() }
    }

    /** Waits with the clock moving on, so the player's own thread gets on too. */
    private fun await(what: String, done: () -> Boolean) = rule.waitUntil(what, 20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    private fun click(text: String) {
        val node = hasText(text, substring = true) and hasClickAction()
        await(text) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(node)[0].performClick()
    }

    /** The player's requests for [path] (its interceptor adds Sec-Fetch-Mode to a playlist's). */
    private fun played(host: String, path: String) =
        WebStandIn.requests.filter { it.host == host && it.pathAndQuery == path && "sec-fetch-mode" in it.headers }

    private fun webViews(view: View = rule.activity.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun anEpisodeStartsAtItsSavedPositionAndItsProgressIsSaved() {
        viewModel.updateEpisodeProgress(rule.activity, "bien-lang", "tap-1", "Vietsub #1", 60_000, 0)
        rule.onNodeWithText("Phim").performClick()
        click("Biển Lặng")
        click("Tập 1")
        val key = "bien-lang_Vietsub #1_tap-1"
        await("progress from the player") { viewModel.episodeProgress.value[key]?.duration == 120_000L }
        assertEquals(60_000L, viewModel.episodeProgress.value[key]!!.position)
        val playlist = played("sing.phimmoi.net", "/bien-lang/1/index.m3u8").first()
        assertEquals("https://phim.nguonc.com/", playlist.headers["referer"])
        // 60 s into 30 s segments: the first segment asked for is the third.
        assertEquals("/bien-lang/1/seg-2.ts", WebStandIn.requests.first { it.pathAndQuery.endsWith(".ts") }.pathAndQuery)
        assertEquals("bien-lang", viewModel.historyFilms.value.first().slug)
    }

    @Test
    fun anEmbedOnlyEpisodePlaysTheM3u8ItsPageReveals() {
        rule.onNodeWithText("Phim").performClick()
        click("Tecede")
        click("Bão Cát")
        click("Tập 1")
        await("the embed page") { webViews().any { shadowOf(it).webViewClient is StreamWebViewClient } }
        val page = webViews().first { shadowOf(it).webViewClient is StreamWebViewClient }
        val embed = "https://rophim-api.clubc.org/embed/e1"
        assertEquals(embed, shadowOf(page).lastLoadedUrl)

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
        shadowOf(page).webViewClient.shouldInterceptRequest(page, segment)
        await("the page's playlist played") { played("stream.filmworker.example", "/bao-cat/tap-1/index.m3u8").isNotEmpty() }
        assertEquals(embed, played("stream.filmworker.example", "/bao-cat/tap-1/index.m3u8").first().headers["referer"])
    }

    companion object {
        @BeforeClass @JvmStatic
        fun web() = WebStandIn.ensureStarted()
    }
}
