/*
 * Closes the channel selection on Back: on key down it sets the shared showChannelSelection state
 * to false and returns true, and every other event returns false.
 */
package com.example.hongtv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

class CloseChannelKeyHandler(
    private val showChannelSelection: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        // The key-up half of a Back press returns false.
        if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK
        ) {
            showChannelSelection.value = false
            return true
        }
        return false
    }
}
