/*
 * Clears the window's keep-screen-on flag when the Compose effect returning this is disposed; a
 * null activity or window makes disposal do nothing.
 */
package com.example.hongtv.ui.components

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
