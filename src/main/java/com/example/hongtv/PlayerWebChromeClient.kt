/*
 * Plain WebChromeClient subclass that adds no behavior and keeps every default callback.
 */
package com.example.hongtv

import android.webkit.WebChromeClient

class PlayerWebChromeClient : WebChromeClient()
