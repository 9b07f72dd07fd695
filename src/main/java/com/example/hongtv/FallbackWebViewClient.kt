/*
 * Leaves every WebViewClient callback at its platform default.
 */
package com.example.hongtv

class FallbackWebViewClient : android.webkit.WebViewClient()
