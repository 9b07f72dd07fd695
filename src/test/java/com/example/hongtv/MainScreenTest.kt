/*
 * Drives MainActivity under Robolectric on a TV-sized landscape screen, with WebStandIn answering.
 * It checks the start on sports, the TV tab's groups, switching tabs, the films tab and its
 * search, a film's detail and the update offer. A rule stores a TV history entry before the
 * activity rule launches the activity, so the start can read it. The view model is looked up from
 * the running activity at each use, and the waits poll the composed semantics tree for text.
 */
package com.example.hongtv

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.hongtv.repository.TvRepository
import com.example.hongtv.standin.WebStandIn
import com.example.hongtv.viewmodel.MainViewModel
import com.example.hongtv.viewmodel.MainViewModel.Category
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's features, through MainActivity as the launcher starts it, over the data in stubs/web. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MainScreenTest {
    /**
     * The last channel TvRepository lists, so the stored history entry is a real channel that the
     * tab can show by name.
     */
    private val watched = TvRepository().getChannels().last()

    /** A channel watched in an earlier run, stored as addTvHistory stores it, for the start to read. */
    @get:Rule(order = 0)
    val earlierHistory = object : ExternalResource() {
        // This runs before MainActivity starts because its rule order, 0, is lower than the
        // compose rule's 1.
        override fun before() {
            // A null key or user agent is stored as an empty string, and the groups are stored as
            // a JSON array.
            val entry = JSONObject().put("n", watched.name).put("u", watched.url).put("l", watched.logo)
                .put("g", JSONArray(watched.group)).put("k", watched.key ?: "").put("ua", watched.userAgent ?: "")
            // commit writes before it returns, so the entry is stored before MainActivity starts.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hongtv_tv_history", Context.MODE_PRIVATE)
                .edit().putString("recent_channels", JSONArray().put(entry).toString()).commit()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use asks the current activity's ViewModelProvider and gets the one
     * instance that activity holds.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /**
     * Substring matching lets a label count when it is part of a longer text; the 20-second
     * default gives the data time to load.
     */
    private fun awaitText(text: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startListsTheMatchesOnSports() {
        // Sports is the category at start, before any click.
        assertEquals(Category.SPORTS, viewModel.currentCategory.value)
        awaitText("Hà Nội vs Hải Phòng")
        awaitText("LIVE")
        // Several nodes can carry the source name, so only the first is checked to exist.
        rule.onAllNodesWithText("Vuasanco", substring = true)[0].assertExists()
    }

    @Test
    fun tvTabShowsTheChannelGroupsWithRecentFirst() {
        // Waits until the view model holds the stored history group before the tab is opened, so
        // the header has something to render.
        rule.waitUntil(5_000) { "Vừa xem" in viewModel.tvChannels.value }
        rule.onNodeWithText("Truyền hình").performClick()
        awaitText("VỪA XEM")
        // Collects the header texts in composed order; the recent group must come before every VTV
        // header.
        val headers = rule.onAllNodes(hasText("VTV") or hasText("VỪA XEM")).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        assertEquals("VỪA XEM", headers.first())
        awaitText(watched.name)
    }

    @Test
    fun tabsSwitch() {
        rule.onNodeWithText("Truyền hình").performClick()
        rule.waitForIdle()
        // waitForIdle lets the click's state change and recomposition settle before the category
        // is read.
        assertEquals(Category.TV, viewModel.currentCategory.value)
        rule.onNodeWithText("Phim").performClick()
        // Waits for a source label from the films data, so the tab has loaded before its category
        // is checked.
        awaitText("Nguồn C")
        assertEquals(Category.FILMS, viewModel.currentCategory.value)
        rule.onNodeWithText("Thể thao").performClick()
        rule.waitForIdle()
        assertEquals(Category.SPORTS, viewModel.currentCategory.value)
    }

    @Test
    fun filmsTabShowsTheLatestAndCategoryRowsAndASearch() {
        rule.onNodeWithText("Phim").performClick()
        awaitText("Mới cập nhật")
        awaitText("Biển Lặng")
        awaitText("Chuyến Tàu Cuối")
        // The only node that accepts text input is the search field.
        rule.onNode(hasSetTextAction()).performTextInput("bien")
        rule.onNodeWithText("Tìm").performClick()
        awaitText("Kết quả cho \"bien\"")
        awaitText("Đèn Biển")
        rule.onNodeWithText("Xoá tìm kiếm").performClick()
        // Clearing the search resets the keyword to null, not to an empty string.
        rule.waitUntil { viewModel.searchingKeyword.value == null }
    }

    @Test
    fun aFilmOpensItsDetailWithEpisodesAndTheirProgress() {
        // Progress is saved before the film is opened: 65,000 ms of 1,200,000 ms, which the detail
        // shows as 01:05.
        viewModel.updateEpisodeProgress(rule.activity, "bien-lang", "tap-1", "Vietsub #1", 65_000, 1_200_000)
        rule.onNodeWithText("Phim").performClick()
        awaitText("Biển Lặng")
        rule.onAllNodesWithText("Biển Lặng")[0].performClick()
        awaitText("Vietsub #1")
        awaitText("Thuyết Minh #1")
        awaitText("01:05")
        rule.onNodeWithText("Quay lại").performClick()
        // Going back removes the episode list from the tree.
        rule.waitUntil { rule.onAllNodesWithText("Vietsub #1").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anUpdateOfferDownloadsAndInstalls() {
        awaitText("Cập nhật 5.5.0")
        rule.onNodeWithText("Cập nhật").performClick()
        // The download counts as finished when progress reaches exactly 1f.
        rule.waitUntil(20_000) { viewModel.downloadProgress.value == 1f }
        // Robolectric records started activities instead of launching them, so the install intent
        // can be read back.
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The download lands in the cache directory as update.apk and must not be empty.
        assertTrue(File(rule.activity.cacheDir, "update.apk").length() > 0)
    }

    /**
     * WebStandIn is started once for the class, before any test's activity is created.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun web() = WebStandIn.ensureStarted()
    }
}
