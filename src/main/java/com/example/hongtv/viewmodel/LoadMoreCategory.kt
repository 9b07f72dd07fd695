/*
 * Loads the next page of one film category, or of a source's latest list, and merges it into the
 * view model. run builds the URL, fetches it with the model's client and parses the body with the
 * film repository. It then switches to the Main dispatcher to call LoadMoreFilmsUpdate, or
 * WebViewUrlUpdate on a 401, 403 or 503 response. The key links the model's page counter,
 * end-reached set and loading set.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.network.FilmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * nextPage is the page to fetch; key names the category in those model collections.
 */
class LoadMoreCategory(
    private val source: FilmApi.FilmSource, 
    private val isLatest: Boolean,
    private val model: MainViewModel,
    private val label: String,
    private val nextPage: Int,
    private val key: String
) {

    suspend fun run() {
        try {
            val url = buildUrl()
            val requestBuilder = Request.Builder().url(url)
            
            // Only motchild gets a fixed browser User-Agent plus RSC and text/x-component headers.
            // Other sources use FilmApi's user agent.
            if (source.id == "motchild") {
                requestBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
                requestBuilder.header("RSC", "1")
                requestBuilder.header("Accept", "text/x-component")
            } else {
                requestBuilder.header("User-Agent", FilmApi.getUserAgent())
            }
            
            model.client.newCall(requestBuilder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body.string()
                    val newList = model.filmRepository.parseFilmList(responseBody, source.id)
                    
                    // The counter only advances when films arrived, so a failed fetch retries the
                    // same page next time.
                    if (newList.isNotEmpty()) {
                        // Cập nhật trang hiện tại sau khi thành công
                        model.categoryPages[key] = nextPage
                        
                        // Phải gọi hàm này trên Main thread
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            LoadMoreFilmsUpdate(isLatest, model, newList, label).run()
                        }
                    } else {
                        model.reachedEndCategories.add(key)
                    }
                } else if (response.code in listOf(403, 503, 401)) {
                    withContext(kotlinx.coroutines.Dispatchers.Main) {
                        WebViewUrlUpdate(model, url).run()
                    }
                }
            }
        } catch (e: Exception) {
            // Bỏ qua lỗi, chỉ giải phóng trạng thái đang tải
        } finally {
            // Runs after success, error or exception, so the key is always released for the next
            // load.
            model.loadingCategories.remove(key)
        }
    }

    private fun buildUrl(): String {
        return if (source.id == "motchild") {
            val baseActionUrl = if (isLatest) "${source.baseUrl}/danh-sach" else (model.categoryLabelToUrl[label] ?: "")
            // A base of .../danh-sach with nextPage 3 becomes .../danh-sach/3, and trimEnd stops a
            // trailing slash from doubling.
            baseActionUrl.trimEnd('/') + "/$nextPage"
        } else {
            if (isLatest) {
                "${FilmApi.getFilmLatestUrl(source)}?page=$nextPage"
            } else {
                val baseUrl = model.categoryLabelToUrl[label] ?: ""
                // A base holding ?type=1 becomes ?type=1&page=2; one without a query gets ?page=2.
                if (baseUrl.contains("?")) "$baseUrl&page=$nextPage" else "$baseUrl?page=$nextPage"
            }
        }
    }
}
