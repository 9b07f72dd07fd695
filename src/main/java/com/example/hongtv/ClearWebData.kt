package com.example.hongtv

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage

import java.io.File

// Deletes a leftover update.apk and clears WebView storage and cookies
suspend fun clearWebData(context: Context) {
    // Any exception is swallowed, so a failed delete or WebView clear never reaches the caller.
    try {
        // Delete the old APK from a previous update
        val oldUpdate = File(context.cacheDir, "update.apk")
        if (oldUpdate.exists()) {
            oldUpdate.delete()
        }
        WebStorage.getInstance().deleteAllData()
        // With a null callback, completion is not reported.
        CookieManager.getInstance().removeAllCookies(null)
    } catch (e: Exception) {
        // Failures are ignored
    }
}
