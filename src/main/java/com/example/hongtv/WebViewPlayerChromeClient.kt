/*
 * Turns page console messages of the form TIME_UPDATE:position:duration into playback progress:
 * both values go into the shared long states, then the callback currently held in the state
 * receives them.
 */
package com.example.hongtv

import androidx.compose.runtime.State

class WebViewPlayerChromeClient(
    private val currentPos: androidx.compose.runtime.MutableLongState,
    private val duration: androidx.compose.runtime.MutableLongState,
    private val currentOnProgressUpdate: State<(Long, Long) -> Unit>
) : android.webkit.WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
        val msg = consoleMessage?.message() ?: ""
        if (msg.startsWith("TIME_UPDATE:")) {
            try {
                // For example TIME_UPDATE:5000:90000 gives position 5000 and duration 90000;
                // unparsable numbers throw and are dropped.
                val parts = msg.split(":")
                if (parts.size >= 3) {
                    val pos = parts[1].toLong()
                    val dur = parts[2].toLong()
                    currentPos.value = pos
                    duration.value = dur
                    currentOnProgressUpdate.value(pos, dur)
                }
            } catch (_: Exception) {}
        }
        return true
    }
}
