/*
 * Leaves every WebChromeClient callback at its platform default.
 */
package com.example.hongtv

class ExtraWebChromeClient : android.webkit.WebChromeClient()
