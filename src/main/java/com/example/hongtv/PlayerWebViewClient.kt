/*
 * Plain WebViewClient subclass that adds no behavior and keeps every default callback.
 */
package com.example.hongtv

import android.webkit.WebViewClient

class PlayerWebViewClient : WebViewClient()
