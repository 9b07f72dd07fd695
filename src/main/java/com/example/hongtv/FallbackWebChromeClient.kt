/*
 * Leaves every WebChromeClient callback at its platform default.
 */
package com.example.hongtv

class FallbackWebChromeClient : android.webkit.WebChromeClient()
