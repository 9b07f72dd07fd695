/*
 * Exercises MainViewModel's saved state and its update features through the app's
 * SharedPreferences files. Watch history is kept per film source under history_list_ plus the
 * source id, and episode progress under keys built from film, server and episode in
 * hongtv_watched_v2. Each test writes through one view model and reads back through a new one that
 * has called loadWatchedEpisodes. Saves land in the background, so the tests poll the preferences
 * before reading back. The update tests compare version codes and download an APK while watching
 * downloadProgress.
 */
package com.example.hongtv.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.hongtv.BuildConfig
import com.example.hongtv.model.EpisodeProgress
import com.example.hongtv.model.Film
import com.example.hongtv.model.Match
import com.example.hongtv.model.UpdateInfo
import com.example.hongtv.network.FilmApi
import com.example.hongtv.standin.WebStandIn
import com.example.hongtv.waitUntil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Watch history, episode progress, the last watched match and the update, through MainViewModel(). */
@RunWith(RobolectricTestRunner::class)
class HistoryAndUpdateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The preferences are read directly so the tests check what reached storage, not only what the
     * view model holds.
     */
    private val watched = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)

    @Before
    fun startWeb() = WebStandIn.ensureStarted()

    /**
     * A new view model with the saved state reloaded, as the app would have after a restart.
     */
    private fun readBack() = MainViewModel().apply { loadWatchedEpisodes(context) }
    /**
     * Returns an empty string when nothing is saved, so the "in" checks fail until a save lands.
     */
    private fun history(sourceId: String) = watched.getString("history_list_$sourceId", "")!!

    @Test
    fun historyIsKeptPerSourceAndReadBackByLoadWatchedEpisodes() {
        val vm = readBack()
        val seen = Film("Biển Lặng", "bien-lang", "https://img/t.jpg", "https://img/p.jpg", description = "Làng chài")
        val kept = Film("Phố Đêm", "pho-dem", "https://img/t2.jpg", "https://img/p2.jpg", format = "Phim bộ")
        vm.addToHistory(context, seen)
        waitUntil(what = "first save") { "bien-lang" in history("nguonc") }
        // Each save is awaited before the next, so the removal acts on a list that already holds
        // both films.
        vm.addToHistory(context, kept)
        waitUntil(what = "second save") { "pho-dem" in history("nguonc") }
        vm.removeFromHistory(context, "bien-lang")
        waitUntil(what = "removal saved") { "bien-lang" !in history("nguonc") }
        assertEquals(listOf(kept), vm.historyFilms.value)

        // After switching to the second source, the history shows that source's own empty list,
        // and the nguonc list is left alone.
        vm.setFilmSource(context, FilmApi.SOURCES[1])
        assertTrue(vm.historyFilms.value.isEmpty())
        vm.addToHistory(context, seen)
        waitUntil(what = "kkphim save") { "bien-lang" in history("kkphim") }

        // A fresh view model reads the nguonc list, which still holds only kept, so the kkphim
        // save went to its own key.
        assertEquals(listOf(kept), readBack().historyFilms.value)
    }

    @Test
    fun progressKeepsItsJumpBackRuleAndPrunesPast500Entries() {
        val now = System.currentTimeMillis()
        watched.edit().apply {
            // This seeds 505 old entries with timestamps from 1000 to 1504 ms, far older than the
            // tap-2 entry saved one minute ago.
            repeat(505) { putString("old_$it", EpisodeProgress(1_000, 2_000, 1_000L + it).toJson()) }
            putString("film_Vietsub_tap-2", EpisodeProgress(700_000, 1_200_000, now - 60_000).toJson())
            // The history list key is present so the test can show that pruning skips it.
            putString("history_list_nguonc", "[]")
        }.commit()
        val vm = readBack()
        val progress = { key: String -> vm.episodeProgress.value.getValue("film_Vietsub_$key").position }

        vm.updateEpisodeProgress(context, "film", "tap-1", "Vietsub", 600_000, 1_200_000)
        // The jump back to 5 s comes right after the 600 s save, so it is ignored.
        vm.updateEpisodeProgress(context, "film", "tap-1", "Vietsub", 5_000, 1_200_000)
        assertEquals("a jump back into the first 10 s within 30 s is ignored", 600_000L, progress("tap-1"))
        // 12 s is past the 10 s window, so this jump back is accepted.
        vm.updateEpisodeProgress(context, "film", "tap-1", "Vietsub", 12_000, 1_200_000)
        assertEquals(12_000L, progress("tap-1"))
        // tap-2 was saved 60 s ago, beyond the 30 s window, so its jump to 3 s is kept.
        vm.updateEpisodeProgress(context, "film", "tap-2", "Vietsub", 3_000, 1_200_000)
        assertEquals("saved over 30 s ago: the jump back counts", 3_000L, progress("tap-2"))
        vm.updateEpisodeProgress(context, "film", "tap-2", "Vietsub", 0, 0)
        assertEquals("an empty start keeps what is saved", 3_000L, progress("tap-2"))

        // 507 entries: the 207 oldest go, 300 stay; the history list is neither counted nor pruned
        waitUntil(what = "pruning") { watched.all.size == 301 && "old_0" !in vm.episodeProgress.value }
        assertFalse(watched.contains("old_206"))
        assertTrue(watched.contains("old_207") && watched.contains("history_list_nguonc"))
        assertEquals(300, vm.episodeProgress.value.size)
    }

    @Test
    fun lastWatchedMatchIsReadBackAndClearedByClearLastWatchedMatch() {
        val match = Match("m1", "Hà Nội vs Hải Phòng", "Hà Nội", "Hải Phòng", source = "Xoiche",
            matchUrl = "https://xoiche.tv/m1", thumbnailUrl = "https://img/m1.jpg", streams = mapOf("FHD" to "https://s/fhd.m3u8"))
        val lastMatch = context.getSharedPreferences("hongtv_last_watched", Context.MODE_PRIVATE)
        val vm = MainViewModel()
        vm.saveLastWatchedMatch(context, match)
        // The state changes at once, while storage follows in the background.
        assertEquals(match, vm.lastWatchedMatch.value)
        waitUntil(what = "match saved") { lastMatch.contains("last_match") }

        val fresh = readBack()
        // Team names are not read back, so the reloaded match equals the original with empty home
        // and away teams.
        assertEquals(match.copy(homeTeam = "", awayTeam = ""), fresh.lastWatchedMatch.value)
        fresh.clearLastWatchedMatch(context)
        assertNull(fresh.lastWatchedMatch.value)
        waitUntil(what = "match cleared") { !lastMatch.contains("last_match") }
        assertNull(readBack().lastWatchedMatch.value)
    }

    @Test
    fun checkForUpdatesSetsUpdateInfoOnlyForANewerVersionCode() {
        val vm = MainViewModel()
        // With the installed code equal to the offered 13, no update is set.
        vm.checkForUpdates(13)
        // A null result gives nothing to wait for, so the looper is idled for about 1 s before
        // asserting.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(vm.updateInfo.value)
        // This passes only while BuildConfig.VERSION_CODE is below the offered 13.
        vm.checkForUpdates(BuildConfig.VERSION_CODE)
        waitUntil(what = "update info") { vm.updateInfo.value != null }
        assertEquals(UpdateInfo(13, "5.5.0", "https://updates.example/app/hongtv-5.5.0.apk",
            "Bản mới 5.5.0: sửa lỗi phát video.", isMandatory = false), vm.updateInfo.value)
        vm.clearUpdateInfo()
        assertNull(vm.updateInfo.value)
    }

    @Test
    fun downloadApkWritesTheFileAndReportsA403() {
        val vm = MainViewModel()
        val apk = File(context.cacheDir, "update.apk")
        var written: File? = null
        // The error callback fails the test outright, so only success can end this wait.
        vm.downloadApk("https://updates.example/app/hongtv-5.5.0.apk", apk, { written = it }, { fail(it) })
        waitUntil(what = "download") { written != null }
        assertEquals(apk, written)
        // The written file must match the served file byte for byte.
        assertArrayEquals(File(System.getProperty("hongtv.web", "stubs/web"), "updates.example/app/hongtv-5.5.0.apk").readBytes(), apk.readBytes())
        assertEquals(1f, vm.downloadProgress.value)

        var error: String? = null
        // A 403 answer must reach the error callback with a message starting with the shown text,
        // and reset the progress to 0f.
        vm.downloadApk("https://updates.example/app/hongtv-5.4.3.apk", apk, { fail("a 403 completed") }, { error = it })
        waitUntil(what = "error") { error != null }
        assertTrue(error, error!!.startsWith("Bị từ chối (403)"))
        assertEquals(0f, vm.downloadProgress.value)
    }
}
