package com.example.hongtv.ui.components

import android.content.Context
import android.util.Base64
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.hongtv.model.TvChannel
import com.example.hongtv.network.SportsApi
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/** The quality label under which the player pins 1080p by itself (VideoPlayerListener). */
const val AUTO_QUALITY = "Tự động"

/**
 * One entry of the list over the player: a room, a match or a channel. [onPlay] makes it the main
 * stream; [stream] gives its URL for the corner window (null when it has none).
 */
class PlayerChoice(
    val label: String,
    val source: String?,
    val matchUrl: String?,
    val channel: TvChannel? = null,
    val current: Boolean = false,
    val onPlay: () -> Unit,
    val stream: suspend () -> String?
)

/**
 * Builds an ExoPlayer for [url] over [baseClient]: after preFetchStreamHeaders (redirect, MIME
 * type), the headers SportsApi names for the source (a channel's own user agent first) go on every
 * request through the interceptor [withHeaders] makes; the detected MIME type picks the media
 * type, and a channel's key is the stream's licence key.
 */
internal suspend fun buildStreamPlayer(
    context: Context,
    baseClient: OkHttpClient,
    url: String,
    source: MutableState<String?>,
    matchUrl: MutableState<String?>,
    tvChannel: TvChannel?,
    withHeaders: (Map<String, String>) -> Interceptor
): ExoPlayer {
    val finalUrl = Ref.ObjectRef<String>().apply { element = url }
    val detectedMimeType = Ref.ObjectRef<String?>()
    withContext(Dispatchers.IO) { preFetchStreamHeaders(finalUrl, tvChannel, baseClient, source, matchUrl, detectedMimeType) }
    val referer = SportsApi.getRefererForSource(source.value, matchUrl.value, finalUrl.element)
    val headers = buildMap {
        put("User-Agent", tvChannel?.userAgent ?: SportsApi.getUserAgentForSource(source.value, finalUrl.element))
        if (referer.isNotEmpty()) put("Referer", referer)
        SportsApi.getOriginForSource(source.value, finalUrl.element, referer)?.takeIf { it.isNotEmpty() }?.let { put("Origin", it) }
    }
    val client = baseClient.newBuilder().addInterceptor(withHeaders(headers)).build()
    val mediaSourceFactory = DefaultMediaSourceFactory(OkHttpDataSource.Factory(client))
    val item = MediaItem.Builder().setUri(finalUrl.element).setMimeType(detectedMimeType.element)
    tvChannel?.key?.let { key ->
        val drm = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(LocalMediaDrmCallback(clearKeyLicence(key)))
        mediaSourceFactory.setDrmSessionManagerProvider { drm }
        item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
    }
    return ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build().apply { setMediaItem(item.build()) }
}

/** The ClearKey licence for a key given as "kid:key" in hex (several joined by commas). */
private fun clearKeyLicence(key: String): ByteArray {
    fun b64(hex: String) = Base64.encodeToString(
        hex.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )
    val keys = key.split(",").joinToString(",") { """{"kty":"oct","kid":"${b64(it.substringBefore(":"))}","k":"${b64(it.substringAfter(":"))}"}""" }
    return """{"keys":[$keys],"type":"temporary"}""".toByteArray()
}

/**
 * The one video player of matches, channels and episodes. OK opens the list over the player
 * (qualities and [choices]); a choice's "Góc" button plays it in a corner window, reached from
 * the player by the PIP key handlers. [onProgressUpdate] gets position and duration every 5 s and
 * on close; [onNextEpisode] runs when the stream ends.
 */
@Composable
fun VideoPlayer(
    baseClient: OkHttpClient,
    url: String,
    source: String?,
    matchUrl: String?,
    tvChannel: TvChannel? = null,
    startPosition: Long = 0L,
    choices: List<PlayerChoice> = emptyList(),
    onProgressUpdate: ((Long, Long) -> Unit)? = null,
    onNextEpisode: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val secondaryExoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val availableQualities = remember { mutableStateOf<List<VideoQuality>>(emptyList()) }
    val audioOnlyPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val audioVolumeRatio = remember { mutableFloatStateOf(0f) }
    val selectedQualityLabel = remember { mutableStateOf(AUTO_QUALITY) }
    val isPlaying = remember { mutableStateOf(false) }
    val currentSource = remember { mutableStateOf(source) }
    val currentMatchUrl = remember { mutableStateOf(matchUrl) }
    val showChannelSelection = remember { mutableStateOf(false) }
    val secondaryUrl = remember { mutableStateOf<String?>(null) }
    val secondarySource = remember { mutableStateOf<String?>(null) }
    val secondaryMatchUrl = remember { mutableStateOf<String?>(null) }
    var secondaryChannel by remember { mutableStateOf<TvChannel?>(null) }
    val pipPosition = remember { mutableIntStateOf(0) }
    val pipFocusRequester = remember { FocusRequester() }
    val mainFocusRequester = remember { FocusRequester() }
    val listFocusRequester = remember { FocusRequester() }
    var pipFocused by remember { mutableStateOf(false) }
    val progressUpdate by rememberUpdatedState(onProgressUpdate)

    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }
    DisposableEffect(Unit) { PlayerReleaseDisposable(exoPlayer, secondaryExoPlayer) }
    // Disposed before the release above, so the last position is still there to save.
    DisposableEffect(Unit) {
        onDispose { exoPlayer.value?.let { if (it.duration > 0) progressUpdate?.invoke(it.currentPosition, it.duration) } }
    }
    BackHandler(onBack = onBack)

    LaunchedEffect(url, source, matchUrl, tvChannel) {
        currentSource.value = source
        currentMatchUrl.value = matchUrl
        selectedQualityLabel.value = AUTO_QUALITY
        availableQualities.value = emptyList()
        val player = buildStreamPlayer(context, baseClient, url, currentSource, currentMatchUrl, tvChannel) {
            VideoPlayerHeaderInterceptor(it, currentSource)
        }
        player.addListener(VideoPlayerListener(player, availableQualities, audioOnlyPlayer, audioVolumeRatio, selectedQualityLabel, onNextEpisode, isPlaying, exoPlayer))
        if (startPosition > 0) player.seekTo(startPosition)
        player.playWhenReady = true
        player.prepare()
        exoPlayer.value?.release()
        exoPlayer.value = player
    }
    LaunchedEffect(exoPlayer.value) {
        val player = exoPlayer.value ?: return@LaunchedEffect
        while (true) {
            delay(5000)
            if (player.duration > 0) progressUpdate?.invoke(player.currentPosition, player.duration)
        }
    }
    LaunchedEffect(secondaryUrl.value) {
        secondaryExoPlayer.value?.release()
        secondaryExoPlayer.value = null
        val pipUrl = secondaryUrl.value ?: return@LaunchedEffect
        val player = buildStreamPlayer(context, baseClient, pipUrl, secondarySource, secondaryMatchUrl, secondaryChannel) {
            HeaderInterceptor(it, secondarySource)
        }
        player.addListener(SecondaryPlayerListener(player, secondaryExoPlayer))
        // The corner window is shown muted, so only the main stream is heard.
        player.volume = 0f
        player.playWhenReady = true
        player.prepare()
        secondaryExoPlayer.value = player
    }
    // The main stream takes the focus at once, and back from the list.
    LaunchedEffect(showChannelSelection.value) {
        if (showChannelSelection.value) listFocusRequester.requestFocus()
        else mainFocusRequester.requestFocus()
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
    ) {
        PlayerSurface(exoPlayer.value, Modifier.fillMaxSize())
        Box(
            Modifier.fillMaxSize()
                .focusRequester(mainFocusRequester)
                .onKeyEvent { event ->
                    when {
                        PipUpLeftKeyHandler(pipFocusRequester, secondaryUrl, pipPosition)(event) -> true
                        PipUpRightKeyHandler(pipFocusRequester, secondaryUrl, pipPosition)(event) -> true
                        // OK opens the list over the player.
                        isSelectKey(event) && event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_UP -> {
                            showChannelSelection.value = true
                            true
                        }
                        else -> false
                    }
                }
                .focusable()
        )
        if (!isPlaying.value) Text("Đang tải luồng...", Modifier.align(Alignment.Center), color = Color.White)

        secondaryUrl.value?.let {
            val corner = when (pipPosition.intValue) {
                0 -> Alignment.BottomEnd
                1 -> Alignment.BottomStart
                2 -> Alignment.TopStart
                else -> Alignment.TopEnd
            }
            Box(
                Modifier.align(corner).padding(24.dp).size(320.dp, 180.dp)
                    .border(2.dp, if (pipFocused) Color.Yellow else Color.DarkGray)
                    .semantics { contentDescription = "Luồng phụ" }
                    .onFocusChanged { pipFocused = it.isFocused }
                    .focusRequester(pipFocusRequester)
                    .onKeyEvent { event ->
                        val native = event.nativeKeyEvent
                        val down = native.action == android.view.KeyEvent.ACTION_DOWN
                        // OK moves the window to the next corner, Back closes it, an arrow goes back
                        // to the main stream.
                        when {
                            down && native.keyCode in android.view.KeyEvent.KEYCODE_DPAD_UP..android.view.KeyEvent.KEYCODE_DPAD_RIGHT ->
                                mainFocusRequester.requestFocus()
                            down -> return@onKeyEvent false
                            isSelectKey(event) -> pipPosition.intValue = (pipPosition.intValue + 1) % 4
                            native.keyCode == android.view.KeyEvent.KEYCODE_BACK -> {
                                secondaryUrl.value = null
                                mainFocusRequester.requestFocus()
                            }
                            else -> return@onKeyEvent false
                        }
                        true
                    }
                    .focusable()
            ) { PlayerSurface(secondaryExoPlayer.value, Modifier.fillMaxSize()) }
        }

        if (showChannelSelection.value) {
            Column(
                Modifier.align(Alignment.CenterEnd).width(380.dp).fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .onPreviewKeyEvent(CloseChannelKeyHandler(showChannelSelection))
                    .padding(12.dp)
            ) {
                Row(
                    Modifier.onKeyEvent(PipUpKeyHandler(pipFocusRequester, secondaryUrl, pipPosition)),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    val labels = listOf(AUTO_QUALITY) + availableQualities.value.map { it.label }
                    labels.forEach { label ->
                        ChoiceButton(label, label == selectedQualityLabel.value,
                            if (label == AUTO_QUALITY) Modifier.focusRequester(listFocusRequester) else Modifier) {
                            val player = exoPlayer.value ?: return@ChoiceButton
                            val quality = availableQualities.value.firstOrNull { it.label == label }
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
                                if (quality == null) clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                else setOverrideForType(androidx.media3.common.TrackSelectionOverride(quality.group.mediaTrackGroup, quality.trackIndex))
                            }.build()
                            selectedQualityLabel.value = label
                        }
                    }
                }
                LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(choices) { choice ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            ChoiceButton(choice.label, choice.current, Modifier.weight(1f)) {
                                showChannelSelection.value = false
                                choice.onPlay()
                            }
                            OutlinedButton(onClick = {
                                showChannelSelection.value = false
                                scope.launch {
                                    val pipUrl = choice.stream() ?: return@launch
                                    secondarySource.value = choice.source
                                    secondaryMatchUrl.value = choice.matchUrl
                                    secondaryChannel = choice.channel
                                    secondaryUrl.value = pipUrl
                                }
                            }) { Text("Góc", fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChoiceButton(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = if (selected) Color(0xFF2E5A88) else Color(0xFF1E2A36), contentColor = Color.White)
    ) { Text(label, fontSize = 13.sp, maxLines = 1) }
}

/** The video of [player] on a SurfaceView; a new player takes the surface over. */
@Composable
private fun PlayerSurface(player: ExoPlayer?, modifier: Modifier) {
    AndroidView(
        factory = { SurfaceView(it) },
        update = { view ->
            if (view.tag !== player) player?.setVideoSurfaceView(view)
            view.tag = player
        },
        modifier = modifier
    )
}

private fun isSelectKey(event: androidx.compose.ui.input.key.KeyEvent): Boolean = event.nativeKeyEvent.keyCode.let {
    it == android.view.KeyEvent.KEYCODE_DPAD_CENTER || it == android.view.KeyEvent.KEYCODE_ENTER || it == android.view.KeyEvent.KEYCODE_MENU
}
