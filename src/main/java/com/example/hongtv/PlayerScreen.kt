package com.example.hongtv

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.hongtv.model.Episode
import com.example.hongtv.model.Film
import com.example.hongtv.model.Match
import com.example.hongtv.model.TvChannel
import com.example.hongtv.ui.components.PlayerChoice
import com.example.hongtv.ui.components.VideoPlayer
import com.example.hongtv.viewmodel.MainViewModel
import com.example.hongtv.viewmodel.MainViewModel.UiState
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Requests whose URL holds one of these are answered empty by the stream pages' WebViews. */
internal val AD_KEYWORDS = listOf("doubleclick", "googlesyndication", "googleadservices", "popads", "adsterra", "propellerads")

/** An episode chosen in the film detail: its film, the episodes of its server and which one plays. */
data class EpisodeChoice(val film: Film, val serverName: String, val episodes: List<Episode>, val index: Int)

/** The room that plays first: an FHD one by label or URL, else the first (as loadXoilacRooms picks). */
internal fun bestStream(streams: Map<String, String>): String? =
    streams.entries.find { it.key.contains("FHD", true) || it.value.contains("fhd", true) }?.value ?: streams.values.firstOrNull()

/**
 * A match's rooms by its source: Xoilac, Xoiche (by its referenceId), SocoLive and Giovang ask
 * their sites; other matches carry them in streams or streamUrl. Null or empty when none.
 */
internal suspend fun matchStreams(viewModel: MainViewModel, match: Match): Map<String, String>? {
    val source = match.source?.uppercase() ?: ""
    return when {
        source.contains("XOILAC") -> viewModel.fetchXoilacStreams(match)
        source.contains("XOICHE") && match.referenceId != null -> suspendCoroutine { c -> viewModel.fetchXoicheStreams(match) { c.resume(it) } }
        source.contains("SOCO") -> suspendCoroutine { c -> viewModel.fetchSocoLiveStreams(match) { c.resume(it) } }
        source.contains("GIOVANG") -> suspendCoroutine { c -> viewModel.fetchGiovangStreams(match) { c.resume(it) } }
        else -> match.streams?.takeIf { it.isNotEmpty() } ?: match.streamUrl?.let { mapOf("HD" to it) }
    }
}

/**
 * The chosen match: its rooms resolved by source, the best one playing; with none and a matchUrl,
 * the match page in a hidden WebView fills the rooms. Closing (or finding nothing) clears
 * [selectedMatch].
 */
@Composable
fun MatchPlayer(viewModel: MainViewModel, selectedMatch: MutableState<Match?>) {
    val match = selectedMatch.value ?: return
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val availableRooms = remember(match) { mutableStateMapOf<String, String>() }
    val extractedStreamUrl = remember(match) { mutableStateOf<String?>(null) }
    val isExtracting = remember(match) { mutableStateOf(true) }
    var searchPage by remember(match) { mutableStateOf(false) }

    LaunchedEffect(match) {
        viewModel.saveLastWatchedMatch(context, match)
        if (match.source?.contains("XOILAC", ignoreCase = true) == true) {
            loadXoilacRooms(viewModel, match, availableRooms, extractedStreamUrl, isExtracting, selectedMatch)
        } else {
            val streams = matchStreams(viewModel, match)
            if (!streams.isNullOrEmpty()) {
                availableRooms.putAll(streams)
                extractedStreamUrl.value = bestStream(streams)
                isExtracting.value = false
            } else if (match.matchUrl == null) selectedMatch.value = null
        }
        searchPage = extractedStreamUrl.value == null && availableRooms.isEmpty() && match.matchUrl != null
    }

    val url = extractedStreamUrl.value
    if (url != null && !isExtracting.value) {
        val rooms = availableRooms.map { (label, roomUrl) ->
            PlayerChoice(label, match.source, match.matchUrl, current = roomUrl == url, onPlay = { extractedStreamUrl.value = roomUrl }) { roomUrl }
        }
        val others = (uiState as? UiState.Success)?.matches.orEmpty().filter { it.id != match.id }.map { other ->
            PlayerChoice(matchTitle(other), other.source, other.matchUrl, onPlay = { selectedMatch.value = other }) {
                matchStreams(viewModel, other)?.let { bestStream(it) }
            }
        }
        VideoPlayer(viewModel.client, url, match.source, match.matchUrl, choices = rooms + others) { selectedMatch.value = null }
    } else {
        Waiting("Đang tìm luồng...") { selectedMatch.value = null }
    }
    if (searchPage && isExtracting.value) {
        match.matchUrl?.let { MatchPageWebView(it, availableRooms, extractedStreamUrl, isExtracting, selectedMatch) }
    }
}

/** The match page, hidden, its stream requests and console reports filling the rooms. */
@Composable
private fun MatchPageWebView(
    url: String,
    rooms: SnapshotStateMap<String, String>,
    extractedStreamUrl: MutableState<String?>,
    isExtracting: MutableState<Boolean>,
    selectedMatch: MutableState<Match?>
) {
    AndroidView(
        factory = { ctx ->
            streamPage(ctx, url, StreamInterceptWebViewClient(AD_KEYWORDS, rooms, extractedStreamUrl, isExtracting, selectedMatch)) {
                ConsoleStreamChromeClient(rooms, it, extractedStreamUrl, isExtracting)
            }
        },
        onRelease = { it.destroy() },
        modifier = Modifier.size(1.dp).alpha(0f)
    )
}

/** A channel playing (its user agent, its key), recorded by addTvHistory; its group is the list over the player. */
@Composable
fun ChannelPlayer(viewModel: MainViewModel, channel: TvChannel, group: String, onChannel: (TvChannel) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val tvChannels by viewModel.tvChannels.collectAsState()
    LaunchedEffect(channel) { viewModel.addTvHistory(context, channel) }
    val choices = tvChannels[group].orEmpty().map { other ->
        PlayerChoice(other.name, null, null, other, current = other.url == channel.url, onPlay = { onChannel(other) }) { other.url }
    }
    VideoPlayer(viewModel.client, channel.url, null, null, tvChannel = channel, choices = choices, onBack = onBack)
}

/**
 * An episode from its saved position, its progress saved, the next one following at the end. With
 * only an embed link it plays in a WebView until the page's m3u8 is found.
 */
@Composable
fun EpisodePlayer(viewModel: MainViewModel, choice: EpisodeChoice, onChoice: (EpisodeChoice?) -> Unit) {
    val context = LocalContext.current
    val film = choice.film
    val episode = choice.episodes[choice.index]
    val source by viewModel.currentFilmSource.collectAsState()
    val startPosition = remember(choice) {
        viewModel.episodeProgress.value["${film.slug}_${choice.serverName}_${episode.slug}"]?.position ?: 0L
    }
    var foundUrl by remember(choice) { mutableStateOf<String?>(null) }
    LaunchedEffect(film.slug) { viewModel.addToHistory(context, film) }
    val onProgress: (Long, Long) -> Unit = { position, duration ->
        viewModel.updateEpisodeProgress(context, film.slug, episode.slug, choice.serverName, position, duration)
    }
    val next = if (choice.index < choice.episodes.lastIndex) { { onChoice(choice.copy(index = choice.index + 1)) } } else null
    val url = episode.m3u8Url?.takeIf { it.isNotBlank() } ?: foundUrl
    key(choice) {
        if (url != null) {
            VideoPlayer(viewModel.client, url, source.id, episode.embedUrl, startPosition = startPosition,
                onProgressUpdate = onProgress, onNextEpisode = next) { onChoice(null) }
        } else {
            WebViewPlayer(episode.embedUrl, startPosition, { foundUrl = it }, onProgress) { onChoice(null) }
        }
    }
}

/**
 * An embed page playing in a WebView: StreamWebViewClient hands on the m3u8 its segments reveal,
 * WebViewPlayerChromeClient the page's progress. OK plays or pauses, Left/Right seek 10 s, Menu
 * lets the page take the keys (Back gives them back).
 */
@Composable
fun WebViewPlayer(url: String, initialPosition: Long, onStreamFound: (String) -> Unit, onProgressUpdate: (Long, Long) -> Unit, onBack: () -> Unit) {
    val currentPos = remember { mutableLongStateOf(initialPosition) }
    val duration = remember { mutableLongStateOf(0L) }
    val currentOnProgressUpdate = rememberUpdatedState(onProgressUpdate)
    val isInteracting = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    var webView by remember { mutableStateOf<WebView?>(null) }
    BackHandler { if (isInteracting.value) isInteracting.value = false else onBack() }
    LaunchedEffect(isInteracting.value) { if (isInteracting.value) webView?.requestFocus() else focusRequester.requestFocus() }

    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focusRequester)
            .onKeyEvent { event ->
                val native = event.nativeKeyEvent
                if (native.action != android.view.KeyEvent.ACTION_DOWN) return@onKeyEvent false
                val script = when (native.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> "toggleVideo(document)"
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> "seekVideo(document, -10)"
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> "seekVideo(document, 10)"
                    android.view.KeyEvent.KEYCODE_MENU -> { isInteracting.value = true; return@onKeyEvent true }
                    else -> return@onKeyEvent false
                }
                webView?.evaluateJavascript("resetHideTimer(); $script", null)
                true
            }
            .focusable()
    ) {
        AndroidView(
            factory = { ctx ->
                streamPage(ctx, url, StreamWebViewClient(url, AD_KEYWORDS, onStreamFound, initialPosition, isInteracting)) {
                    WebViewPlayerChromeClient(currentPos, duration, currentOnProgressUpdate)
                }.also { webView = it }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/** A WebView that plays [url]'s page (scripts, storage, media without a gesture) through [client] and the chrome client [chrome] makes for it. */
private fun streamPage(context: Context, url: String, client: WebViewClient, chrome: (WebView) -> WebChromeClient): WebView =
    WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = client
        webChromeClient = chrome(this)
        loadUrl(url)
    }

/** A black screen with a message while streams are looked for; Back gives up. */
@Composable
private fun Waiting(message: String, onBack: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Box(Modifier.fillMaxSize().background(Color.Black).focusRequester(focusRequester).focusable(), Alignment.Center) {
        Text(message, color = Color.White)
    }
}
