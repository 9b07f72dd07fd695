package com.example.hongtv.ui.components

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class SecondaryPlayerListener(
    private val newPlayer: ExoPlayer,
    private val secondaryExoPlayer: MutableState<ExoPlayer?>
) : Player.Listener {
    
    override fun onPlayerError(error: PlaybackException) {
        // The position is captured when the error happens, so the retry resumes from that point.
        val lastPos = newPlayer.currentPosition
        // Retry from the last position after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val player = secondaryExoPlayer.value
                // This only retries while the secondary state still holds this player and it is
                // not playing. Once it is nulled on dispose or replaced, the retry is skipped.
                // Errors raised during the retry are ignored.
                if (player === newPlayer && !newPlayer.isPlaying) {
                    if (lastPos > 0) newPlayer.seekTo(lastPos)
                    newPlayer.prepare()
                    newPlayer.play()
                }
            } catch (e: Exception) {}
        }, 2000)
    }
}
