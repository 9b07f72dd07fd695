/*
 * Moves focus up into the PIP window: on key down of Up, when secondaryUrl is non-null and
 * pipPosition equals 2 or 3, it calls requestFocus on pipFocusRequester and returns true to mark
 * the event handled.
 */
package com.example.hongtv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

class PipUpKeyHandlerAlt2(
    private val pipFocusRequester: FocusRequester,
    private val secondaryUrl: MutableState<String?>,
    private val pipPosition: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        // Key-up events, other keys and a null secondaryUrl all fall through to false.
        if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP &&
            secondaryUrl.value != null &&
            (pipPosition.intValue == 2 || pipPosition.intValue == 3)
        ) {
            pipFocusRequester.requestFocus()
            return true
        }
        return false
    }
}
