package com.example.hongtv.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.hongtv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedEpisodeProgressIsReadBackByANewViewModel() {
        MainViewModel().updateEpisodeProgress(context, "film", "tap-1", "Vietsub", 65_000, 1_200_000)
        val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
        waitUntil(what = "progress saved") { prefs.contains("film_Vietsub_tap-1") }

        val fresh = MainViewModel()
        fresh.loadWatchedEpisodes(context)
        val progress = fresh.episodeProgress.value["film_Vietsub_tap-1"]!!
        assertEquals(65_000L, progress.position)
        assertEquals("01:05", progress.formatTime())
    }
}
