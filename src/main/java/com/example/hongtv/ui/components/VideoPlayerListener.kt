/*
 * Keeps caller-owned Compose state in step with one ExoPlayer. When tracks change, it rebuilds the
 * list of video heights and may pin a track. When playback ends, it invokes the next-episode
 * callback, it mirrors play-state changes, and after an error it schedules a delayed resume. The
 * retry only acts if the caller still holds this same player in exoPlayer.
 */
package com.example.hongtv.ui.components

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerListener(
    private val newPlayer: ExoPlayer,
    private val availableQualities: MutableState<List<VideoQuality>>,
    private val audioOnlyPlayer: MutableState<ExoPlayer?>,
    private val audioVolumeRatio: MutableFloatState,
    private val selectedQualityLabel: MutableState<String>,
    private val onNextEpisode: (() -> Unit)?,
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: MutableState<ExoPlayer?>
) : Player.Listener {
    
    override fun onTracksChanged(tracks: Tracks) {
        val qualities = mutableListOf<VideoQuality>()
        tracks.groups.forEach { group ->
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    // Formats with unknown height (Format.NO_VALUE, which is negative) or zero
                    // height are skipped, so they never show up as choices.
                    if (format.height > 0) {
                        qualities.add(VideoQuality(
                            label = "${format.height}p",
                            group = group,
                            trackIndex = i,
                            height = format.height
                        ))
                    }
                }
            }
        }
        // Keeps the first track seen for each height, then orders highest first. For example,
        // heights 720, 1080, 720 across groups give [1080p, 720p].
        availableQualities.value = qualities.distinctBy { it.height }.sortedByDescending { it.height }
        
        if (audioOnlyPlayer.value != null) {
            // With a separate audio player present, this player's volume is the complement of the
            // ratio; a ratio of 0.3 sets volume 0.7.
            newPlayer.volume = 1f - audioVolumeRatio.floatValue
        }
        
        // In automatic mode, pin the first track of at least 1080p
        if (selectedQualityLabel.value == AUTO_QUALITY && availableQualities.value.isNotEmpty()) {
            // The list is sorted highest first, so this picks the top height if any is at least
            // 1080. With only 720 and 480 available, nothing is pinned and the label stays
            // AUTO_QUALITY.
            val bestQuality = availableQualities.value.firstOrNull { it.height >= 1080 }
            if (bestQuality != null) {
                newPlayer.trackSelectionParameters = newPlayer.trackSelectionParameters.buildUpon()
                    .setOverrideForType(
                        TrackSelectionOverride(
                            bestQuality.group.mediaTrackGroup,
                            bestQuality.trackIndex
                        )
                    ).build()
                // Replacing the label ends automatic mode, so later track changes no longer re-pin
                // a track.
                selectedQualityLabel.value = bestQuality.label
            }
        }
    }
    
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            // Runs on every transition to the ended state; if the callback is null, reaching the
            // end does nothing here.
            onNextEpisode?.invoke()
        }
    }
    
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }
    
    override fun onPlayerError(error: PlaybackException) {
        Log.e("HongTV_Player", "Player Error: ${error.message}", error)
        // The position is taken when the error arrives, before the delay, so the retry resumes
        // where playback failed. A position of zero or less skips the seek.
        val lastPos = newPlayer.currentPosition
        // Retry from the last position after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val player = exoPlayer.value
                // The check is on the shared state, so once dispose sets it to null or another
                // stream replaces this player, pending retries do nothing. Every error schedules
                // its own retry, and failures in the retry are ignored.
                if (player === newPlayer && !newPlayer.isPlaying) {
                    if (lastPos > 0) newPlayer.seekTo(lastPos)
                    newPlayer.prepare()
                    newPlayer.play()
                }
            } catch (e: Exception) {}
        }, 2000)
    }
}
