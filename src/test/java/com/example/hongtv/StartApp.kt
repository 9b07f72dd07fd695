package com.example.hongtv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.hongtv.standin.WebStandIn
import com.example.hongtv.viewmodel.MainViewModel
import com.example.hongtv.viewmodel.MainViewModel.UiState
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity under Robolectric on a TV-sized screen, with the web stand-in
 * answering. Waits for each tab's data (on Sports, every source's matches), prints the texts it shows and writes target/screen-<tab>.png.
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
        runCatching {
            // the main looper's clock moves only when idled for, so the source batches' delays pass here
            waitUntil(30_000) { (viewModel.uiState.value as? UiState.Success)?.matches?.mapNotNull { it.source }?.toSet()?.size == 12 }
        }
        show("sports", ready = "LIVE")
        rule.onNodeWithText("Truyền hình").performClick()
        show("tv", ready = "VTV")
        rule.onNodeWithText("Phim").performClick()
        show("films", ready = "Mới cập nhật")
    }

    private fun show(tab: String, ready: String) {
        runCatching { rule.waitUntil(20_000) { texts().any { it.contains(ready) } } }
        println("=== $tab: " + texts().joinToString(" | "))
        val out = File(System.getProperty("hongtv.out", "target"), "screen-$tab.png")
        val image = rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        out.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    private fun texts(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes(false).flatMap { collect(it) }

    private fun collect(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { collect(it) }

    companion object {
        @BeforeClass @JvmStatic
        fun web() = WebStandIn.ensureStarted()
    }
}
