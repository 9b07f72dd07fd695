/*
 * Feeds a page's loaded text to the view model, classed as success or failure, so a WebView can
 * stand in for a plain data request; main-frame load errors are reported as failures.
 */
package com.example.hongtv

class ViewModelWebViewClient(
    private val viewModel: com.example.hongtv.viewmodel.MainViewModel
) : android.webkit.WebViewClient() {
    override fun onReceivedSslError(view: android.webkit.WebView?, handler: android.webkit.SslErrorHandler?, error: android.net.http.SslError?) {
        handler?.cancel()
    }
    
    override fun onReceivedError(
        view: android.webkit.WebView?,
        request: android.webkit.WebResourceRequest?,
        error: android.webkit.WebResourceError?
    ) {
        // Subresource errors are ignored; only a failed top-level page is reported.
        if (request?.isForMainFrame == true) {
            viewModel.onWebViewFetchFailed(request.url?.toString() ?: "")
        }
    }

    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
        // The callback gets the result as a JSON value, so body text arrives quoted and escaped,
        // or as the word null when there is no body.
        view?.evaluateJavascript("(function() { return document.body.innerText; })();") { bodyJs ->
            var body = bodyJs ?: ""
            if (bodyJs != null && body != "null") {
                // A JSON string returned by evaluateJavascript is decoded as one, every escape at once
                if (body.startsWith("\"") && body.endsWith("\"")) {
                    body = org.json.JSONTokener(body).nextValue() as String
                }
                // Only consider it a success if it looks like JSON data
                if (body.trim().startsWith("{") || body.trim().startsWith("[")) {
                    // A body that is blank after decoding reports neither success nor failure.
                    viewModel.onWebViewBodyFetched(url ?: "", body)
                } else if (body.trim().isNotEmpty()) {
                    // It returned something non-JSON
                    viewModel.onWebViewFetchFailed(url ?: "")
                }
            } else {
                // A null result or the text null counts as a failure.
                viewModel.onWebViewFetchFailed(url ?: "")
            }
        }
    }
}
