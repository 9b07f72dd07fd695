/*
 * Tests the player's parts without MainActivity. It covers VideoPlayerListener's quality list and
 * pin, StreamWebViewClient turning segment requests into playlists and blocking ads, and the two
 * match-page clients that label the streams they find. Requests are built as bare
 * WebResourceRequest objects and handed straight to the clients. Results that are posted to the
 * main looper show up only after that looper is idled, so each web test idles it before asserting.
 */
package com.example.hongtv

import android.net.Uri
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.hongtv.model.Match
import com.example.hongtv.ui.components.VideoPlayerListener
import com.example.hongtv.ui.components.VideoQuality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the player's features rest on: the quality pin and what the stream pages' clients find. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** A WebView shown in an activity, as the app's are, so what it posts runs. */
    private fun webView() = Robolectric.buildActivity(android.app.Activity::class.java).setup().get().let { WebView(it).also(it::setContentView) }

    /**
     * Builds one group of H.264 video tracks in the order given, all marked as handled and none
     * selected; track index i has heights[i].
     */
    private fun video(vararg heights: Int): Tracks {
        val formats = heights.map { Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).build() }
        // Tracks.Group takes the track group, an adaptive flag (false here), then one support flag
        // and one selected flag per track, so both arrays need one slot per height.
        val group = Tracks.Group(TrackGroup(*formats.toTypedArray()), false, IntArray(heights.size) { C.FORMAT_HANDLED }, BooleanArray(heights.size))
        return Tracks(listOf(group))
    }

    /** Lists the qualities once per height, highest first, and pins the first of 1080p or more only in automatic mode. */
    @Test
    fun automaticQualityPinsTheTallestTrackOfAtLeast1080p() {
        // Runs one onTracksChanged on a fresh player, starting from the given selected label. It
        // returns the player together with the resulting quality list and label; the other states
        // passed in are not checked.
        fun pin(label: String, tracks: Tracks): Triple<ExoPlayer, List<VideoQuality>, String> {
            val player = ExoPlayer.Builder(context).build()
            val qualities = mutableStateOf<List<VideoQuality>>(emptyList())
            val selected = mutableStateOf(label)
            VideoPlayerListener(player, qualities, mutableStateOf(null), mutableFloatStateOf(0f), selected, null, mutableStateOf(false), mutableStateOf(player))
                .onTracksChanged(tracks)
            return Triple(player, qualities.value, selected.value)
        }
        // Heights are 720, 1080, 720 and 480: the repeated 720 is listed once, and the 1080 track,
        // at index 1, is pinned.
        val (auto, qualities, label) = pin("Tự động", video(720, 1080, 720, 480))
        assertEquals(listOf("1080p", "720p", "480p"), qualities.map { it.label })
        assertEquals("1080p", label)
        val override = auto.trackSelectionParameters.overrides.values.single()
        // The override names the track by its index within the group, so index 1 is the 1080
        // track.
        assertEquals(listOf(1), override.trackIndices)

        // With a fixed label chosen, nothing is pinned and the label stays, even though a 1080
        // track exists.
        val (chosen, _, chosenLabel) = pin("720p", video(720, 1080))
        assertTrue(chosen.trackSelectionParameters.overrides.isEmpty())
        assertEquals("720p", chosenLabel)

        // A height of 0 gets no quality entry, and with no track of 1080 or more, automatic mode
        // stays unpinned.
        val (low, lowQualities, lowLabel) = pin("Tự động", video(720, 0))
        assertEquals(listOf("720p"), lowQualities.map { it.label })
        assertTrue(low.trackSelectionParameters.overrides.isEmpty())
        assertEquals("Tự động", lowLabel)
    }

    /**
     * A sub-frame GET with no headers, just enough for the clients to read its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A segment request stands for its playlist: the folder before "/hls/" is dropped, else the segment's own folder. */
    @Test
    fun streamPageSegmentsGiveTheirPlaylist() {
        val found = mutableListOf<String>()
        // The second argument lists one blocked word, and the callback collects each playlist the
        // client reports; the remaining values are not checked here.
        val client = StreamWebViewClient("https://player.example/embed/ep1", listOf("popads"), { found += it }, 0, mutableStateOf(false))
        val view = webView()
        fun ask(url: String) = client.shouldInterceptRequest(view, request(url))

        // A matched segment gets a non-null response with no data, so its load is answered empty.
        val segment = ask("https://cdn.example/film/ep1/v1/hls/seg-001.ts")!!
        assertNull(segment.data)
        // This URL has no /hls/, so the playlist comes from the segment's own folder.
        ask("https://s1.opstream9.com/film/ep2/seg-002.ts")
        // Upper-case HLS does not count as the /hls/ marker, so this folder is kept.
        ask("https://cdn.example/film/ep3/HLS/seg-003.ts")
        // This request yields neither a response nor a playlist, unlike the ep2 request on its
        // other host.
        assertNull(ask("https://cdn.example/film/ep4/seg-004.ts"))
        // A host containing the blocked word gets a non-null response.
        assertNotNull(ask("https://popads.example/ad.js"))
        // The page's own URL passes through, even with the word in its query.
        assertNull(ask("https://player.example/embed/ep1?popads=1"))
        // found is filled through posts to the main looper, so the looper is drained before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("https://cdn.example/film/ep1/index.m3u8", "https://s1.opstream9.com/film/ep2/index.m3u8", "https://cdn.example/film/ep3/HLS/index.m3u8"),
            found
        )
    }

    /** Both clients of a match page label what they find (FHD first to play, numbered repeats); the console one also by type and token. */
    @Test
    fun matchPageClientsLabelTheStreamsTheyFind() {
        val view = webView()
        val rooms = mutableStateMapOf<String, String>()
        val url = mutableStateOf<String?>(null)
        val extracting = mutableStateOf(true)
        val intercept = StreamInterceptWebViewClient(listOf("popads"), rooms, url, extracting, mutableStateOf<Match?>(null))
        // These URLs trace the labels: a.m3u8 becomes HD, the _fhd one FHD and c.flv the second
        // HD. The repeat of a, the .ts.m3u8 and the /ajax/ path add nothing.
        listOf("https://cdn.example/live/a.m3u8", "https://cdn.example/live/b_fhd.m3u8?t=1", "https://cdn.example/live/c.flv",
            "https://cdn.example/live/a.m3u8", "https://cdn.example/live/seg.ts.m3u8", "https://cdn.example/ajax/d.m3u8")
            .forEach { intercept.shouldInterceptRequest(view, request(it)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("HD" to "https://cdn.example/live/a.m3u8", "FHD" to "https://cdn.example/live/b_fhd.m3u8?t=1", "HD 2" to "https://cdn.example/live/c.flv"), rooms.toMap())
        // The FHD stream is chosen to play even though HD was found first.
        assertEquals("https://cdn.example/live/b_fhd.m3u8?t=1", url.value)

        val found = mutableStateMapOf<String, String>()
        val consoleUrl = mutableStateOf<String?>(null)
        // This client reads the page's console lines instead of its requests.
        val console = ConsoleStreamChromeClient(found, view, consoleUrl, mutableStateOf(true))
        fun say(message: String) = console.onConsoleMessage(ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG))
        // A protocol-relative URL is stored with https: and labelled by its type.
        say("STREAM_FOUND: //cdn.example/live/x.flv")
        say("STREAM_FOUND: https://cdn.example/live/y.m3u8")
        // A second M3U8 gets a number. The link with hash is dropped, and an _fhd URL is labelled
        // FHD whatever its type.
        say("STREAM_FOUND: https://cdn.example/live/z.m3u8?k=1")
        say("STREAM_FOUND: https://embed.example/player?hash=1")
        say("STREAM_FOUND: https://cdn.example/live/x_fhd.flv")
        // The token JSON's streamUrl gets wsSecret and wsTime appended as query parameters and is
        // labelled HD.
        say("""TOKEN_JSON_FOUND:{"data":{"streamUrl":"https://cdn.example/live/w.flv","wsSecret":"s1","wsTime":"t1"}}""")
        assertEquals(
            mapOf("FLV" to "https://cdn.example/live/x.flv", "M3U8" to "https://cdn.example/live/y.m3u8", "M3U8 2" to "https://cdn.example/live/z.m3u8?k=1",
                "FHD" to "https://cdn.example/live/x_fhd.flv", "HD" to "https://cdn.example/live/w.flv?wsSecret=s1&wsTime=t1"),
            found.toMap()
        )
        // As with requests, the FHD stream is the one selected.
        assertEquals("https://cdn.example/live/x_fhd.flv", consoleUrl.value)
    }
}
