/*
 * Runs the app end to end so it can be inspected, not to assert anything. Most waits are wrapped
 * in runCatching, so a timeout is swallowed and the run still prints and captures what is there.
 * start visits sports, tv and films in that order, printing each tab's texts and saving a
 * screenshot. It then plays one item per tab and prints the stream URLs with their Referer. Native
 * graphics mode lets captureToImage render real pixels.
 */
package com.example.hongtv

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.example.hongtv.standin.WebStandIn
import com.example.hongtv.viewmodel.MainViewModel
import com.example.hongtv.viewmodel.MainViewModel.UiState
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity under Robolectric on a TV-sized screen, with the web stand-in
 * answering. Waits for each tab's data (on Sports, every source's matches), prints the texts it shows and writes target/screen-<tab>.png;
 * then chooses a match, a channel and an episode, prints the streams the player asked the stand-in
 * for and writes target/screen-player-<what>.png.
 * Run with `mvn -B test -Dtest=StartApp` (not part of the test suite).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val viewModel = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        // Twelve distinct non-null sources means every batch has arrived; after 30 s a shortfall
        // is ignored.
        runCatching {
            // the main looper's clock moves only when idled for, so the source batches' delays pass here
            waitUntil(30_000) { (viewModel.uiState.value as? UiState.Success)?.matches?.mapNotNull { it.source }?.toSet()?.size == 12 }
        }
        show("sports", ready = "LIVE")
        play("match") {
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Xoilac", substring = true))
            // The card is scrolled into the tree first, since it may be off screen.
            choose("Xoilac")
        }
        rule.onNodeWithText("Truyền hình").performClick()
        show("tv", ready = "VTV")
        play("channel") { choose("VTV1") }
        rule.onNodeWithText("Phim").performClick()
        show("films", ready = "Mới cập nhật")
        // Opens the film's detail, then its first episode.
        play("episode") { choose("Biển Lặng"); choose("Tập 1") }
    }

    private fun choose(text: String) {
        // Matches clickable nodes by substring, waits up to 20 s, then clicks the first match.
        val node = hasText(text, substring = true) and hasClickAction()
        rule.waitUntil(20_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(node)[0].performClick()
    }

    /** Chooses with [choose], waits for the player's stream requests, prints them, then goes back. */
    private fun play(what: String, choose: () -> Unit) {
        // Cleared first, so only this item's requests are printed.
        WebStandIn.requests.clear()
        // A failed choice is swallowed, and the wait below then just times out.
        runCatching(choose)
        // A lambda, so each call rereads the log; any path containing .m3u8 or .flv counts as a
        // stream.
        val streams = { WebStandIn.requests.filter { ".m3u8" in it.pathAndQuery || ".flv" in it.pathAndQuery } }
        // Each poll advances the looper by 50 ms, so the player's delayed work runs.
        runCatching { rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); streams().isNotEmpty() } }
        println("=== player ($what): " + streams().joinToString(" | ") { "${it.host}${it.pathAndQuery} Referer: ${it.headers["referer"]}" })
        show("player-$what", ready = "Đang tải luồng")
        // Back leaves the player for its tab, ready for the next tab click.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    }

    private fun show(tab: String, ready: String) {
        // A missing ready text is tolerated after 20 s, and the screenshot is taken anyway.
        runCatching { rule.waitUntil(20_000) { texts().any { it.contains(ready) } } }
        println("=== $tab: " + texts().joinToString(" | "))
        // The hongtv.out system property, when set, replaces the target folder.
        val out = File(System.getProperty("hongtv.out", "target"), "screen-$tab.png")
        val image = rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        // PNG is lossless, so compress ignores the quality of 100.
        out.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    /**
     * With false, fetchSemanticsNodes returns an empty list instead of failing when no root
     * exists.
     */
    private fun texts(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes(false).flatMap { collect(it) }

    private fun collect(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { collect(it) }

    companion object {
        @BeforeClass @JvmStatic
        fun web() = WebStandIn.ensureStarted()
    }
}
