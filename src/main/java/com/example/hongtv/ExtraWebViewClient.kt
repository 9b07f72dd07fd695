/*
 * Leaves every WebViewClient callback at its platform default.
 */
package com.example.hongtv

class ExtraWebViewClient : android.webkit.WebViewClient()
