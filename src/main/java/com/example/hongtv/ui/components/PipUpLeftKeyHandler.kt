package com.example.hongtv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

class PipUpLeftKeyHandler(
    private val pipFocusRequester: FocusRequester,
    private val secondaryUrl: MutableState<String?>,
    private val pipPosition: MutableIntState
) : (KeyEvent) -> Boolean {
    /**
     * Only key-down events are checked. Up moves focus for positions 2 and 3, and Left for
     * position 1. Position 0 never takes the key.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            // Up key - hand focus to the PIP window for positions 2 and 3
            if (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && secondaryUrl.value != null && (pipPosition.intValue == 2 || pipPosition.intValue == 3)) {
                pipFocusRequester.requestFocus()
                return true
            }
            // Left key - hand focus to the PIP window for position 1
            if (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && secondaryUrl.value != null && pipPosition.intValue == 1) {
                pipFocusRequester.requestFocus()
                return true
            }
        }
        // With no secondary URL, or any other key or key-up, the result is false and the event is
        // left for other handlers.
        return false
    }
}
