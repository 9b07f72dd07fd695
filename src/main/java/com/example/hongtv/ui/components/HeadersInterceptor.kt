/*
 * Adds a fixed set of headers to every request that passes through this OkHttp interceptor, then
 * sends the rebuilt request down the chain.
 */
package com.example.hongtv.ui.components

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

// Interceptor để thêm headers vào request
class HeadersInterceptor(private val headersMap: Map<String, String>) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        // header() replaces any value already set under the same name, so map entries override the
        // request's own.
        headersMap.forEach { (key, value) ->
            requestBuilder.header(key, value)
        }

        return chain.proceed(requestBuilder.build())
    }
}
