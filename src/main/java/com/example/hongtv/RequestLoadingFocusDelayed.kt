/*
 * Waits 100 ms, then requests loading focus, swallowing any exception, e.g. when unattached.
 */
package com.example.hongtv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestLoadingFocusDelayed(loadingFocusRequester: FocusRequester) {
  delay(100L)
  try { loadingFocusRequester.requestFocus() } catch (_: Exception) {}
}
