/*
 * Hands focus to the PIP window from Up or Right, depending on pipPosition: on key down with a
 * non-null secondaryUrl, Up matches positions 2 and 3 and Right matches position 0, each
 * requesting focus on pipFocusRequester.
 */
package com.example.hongtv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

class PipUpRightKeyHandler(
    private val pipFocusRequester: FocusRequester,
    private val secondaryUrl: MutableState<String?>,
    private val pipPosition: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        // Key-up events skip both checks and return false.
        if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            // Up key - hand focus to the PIP window for positions 2 and 3
            if (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && secondaryUrl.value != null && (pipPosition.intValue == 2 || pipPosition.intValue == 3)) {
                pipFocusRequester.requestFocus()
                return true
            }
            // Right key - hand focus to the PIP window for position 0
            if (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && secondaryUrl.value != null && pipPosition.intValue == 0) {
                pipFocusRequester.requestFocus()
                return true
            }
        }
        // With pipPosition 1, neither Up nor Right matches, so both keys reach this line and stay
        // unhandled.
        return false
    }
}
