package com.example.hongtv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits 300 ms, then requests main focus, swallowing any exception, e.g. when unattached.
 */
suspend fun requestMainFocusDelayedFirst(mainFocusRequester: FocusRequester) {
  delay(300L)
  try { mainFocusRequester.requestFocus() } catch (_: Exception) {}
}
