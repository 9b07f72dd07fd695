/*
 * On disposal, stops and releases the main player and then the secondary one. It sets both shared
 * states to null, so the delayed retry checks in the player listeners find no matching player and
 * skip.
 */
package com.example.hongtv.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseDisposable(
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val secondaryExoPlayer: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.value?.stop()
        exoPlayer.value?.release()
        exoPlayer.value = null
        
        secondaryExoPlayer.value?.stop()
        secondaryExoPlayer.value?.release()
        secondaryExoPlayer.value = null
    }
}
