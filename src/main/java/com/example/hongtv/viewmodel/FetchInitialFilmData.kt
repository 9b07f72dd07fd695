/*
 * Performs the first load of a film source on a background coroutine: for RoPhim it first resolves
 * the domain through a redirect, then fetches and parses the latest list, builds the source's
 * category table, fills the view model's label-to-URL map, publishes the categories and starts
 * loading the first two. The FilmSource is shared through an ObjectRef, and every step reads
 * source.element afresh, so all URLs built after resolution use the new baseUrl. Results reach the
 * view model through Main-dispatched calls, while the Error state in the outer catch is set
 * without switching context. A refused latest request hands its URL to the WebView path and
 * loading continues.
 */
package com.example.hongtv.viewmodel

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Runs the first load for one film source: resolve the RoPhim domain if needed, load the latest
 * list, then register and prefetch categories. The source is held in a shared ObjectRef, so a
 * resolved baseUrl written here is also seen by whoever holds the same ref.
 */
internal class FetchInitialFilmData(
    private val source: kotlin.jvm.internal.Ref.ObjectRef<com.example.hongtv.network.FilmApi.FilmSource>,
    private val model: MainViewModel,
) {
    /**
     * The requests use blocking execute() on the calling coroutine's context, and only UI updates
     * switch to Main. Any exception that escapes the inner handling ends in the Error state set at
     * the bottom.
     */
    suspend operator fun invoke() {
        try {
            // The RoPhim domain must be resolved before anything else, because the latest URL and
            // every category URL below are built from source.element.baseUrl.
            if (source.element.id == "rophim") {
                // Resolution costs one extra blocking request on each first load of rophim, made
                // before the latest-list request, so a slow redirect delays every step after it.
                try {
                    // This request's only purpose is to read the final request URL. That URL
                    // reflects any redirects the client followed, and the response body is never
                    // read.
                    model.client.newCall(
                        Request.Builder().url(source.element.baseUrl)
                            .header("User-Agent", com.example.hongtv.network.FilmApi.getUserAgent())
                            .build()
                    ).execute().use { resRedirect ->
                        val finalUrl = resRedirect.request.url.toString()
                        // Update baseUrl to the actual resolved domain
                        val resolvedDomain = finalUrl.trimEnd('/')
                        // The final URL is compared without its trailing slash, so a redirect that
                        // only adds "/" is not treated as a new domain. A redirect whose URL
                        // contains neither "rophim" nor "mx" is ignored, and the configured
                        // baseUrl is kept.
                        if (resolvedDomain != source.element.baseUrl && (resolvedDomain.contains("rophim") || resolvedDomain.contains("mx"))) {
                            // The data class is copied and the holder is reassigned rather than
                            // changed in place, so later reads of source.element pick up the new
                            // domain.
                            source.element = source.element.copy(baseUrl = resolvedDomain)
                            // The ref was already reassigned on the calling context, so the code
                            // below uses the new domain whether or not observers of the published
                            // source have reacted yet.
                            withContext(Dispatchers.Main) {
                                applyResolvedSource(model, source)
                            }
                            // Only a changed and accepted domain is logged; an unchanged or
                            // rejected final URL leaves no log line.
                            Log.d("RoPhim_Config", "Resolved domain: $resolvedDomain")
                        }
                    }
                } catch (e: Exception) {
                    // A failed resolution is only logged. Loading continues with the unresolved
                    // baseUrl instead of failing the whole load.
                    Log.e("RoPhim_Config", "Resolution error: ${e.message}")
                }
            }

            // MotChild's first list page is built here. Every other source gets its latest URL
            // from FilmApi, using the possibly just-resolved source.
            val latestUrl = if (source.element.id == "motchild") {
                "${source.element.baseUrl}/danh-sach?page=1"
            } else {
                // getFilmLatestUrl receives the current source.element, so for rophim it gets the
                // copy holding the resolved domain when resolution succeeded.
                com.example.hongtv.network.FilmApi.getFilmLatestUrl(source.element)
            }
            
            // MotChild gets the RSC and text/x-component headers plus a fixed desktop browser
            // User-Agent. These ask for a server-component payload rather than a full HTML page,
            // and parseMotChildList receives whatever body comes back.
            val latestRequest = Request.Builder().url(latestUrl).apply {
                // The id is read again here, but it matches the earlier checks, because
                // resolution's copy replaces only baseUrl and keeps the id.
                if (source.element.id == "motchild") {
                    header("RSC", "1")
                    header("Accept", "text/x-component")
                    // This User-Agent is fixed in place rather than taken from FilmApi, so
                    // changing FilmApi.getUserAgent leaves MotChild's latest request unchanged.
                    header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
                } else {
                    // All other sources share FilmApi's User-Agent.
                    header("User-Agent", com.example.hongtv.network.FilmApi.getUserAgent())
                }
            }.build()
            // use closes the response on every path, including the early return from inside the
            // lambda below.
            model.client.newCall(latestRequest).execute().use { response ->
                if (response.isSuccessful) {
                    // The whole body is read into one string before parsing; an OkHttp response
                    // body can be consumed only once.
                    val html = response.body.string()
                    // Only a successful MotChild response returns early. A failed MotChild
                    // response falls through to the category setup like any other source.
                    if (source.element.id == "motchild") {
                        val list = model.filmRepository.parseMotChildList(html)
                        // Because use is inline, the return after this hand-off exits invoke
                        // itself, not just the lambda, after the response is closed. The motchild
                        // branch of the category table below is therefore reached only when the
                        // MotChild latest request did not succeed.
                        withContext(Dispatchers.Main) {
                            // The shared ref is passed along, so this handler sees the same source
                            // object that this loader may have updated.
                            model.fetchInitialFilmCategories(list, source)
                        }
                        // A successful MotChild list load ends here, without category setup
                        return
                    }
                    // parseFilmList is given the source id so it can pick the format for that
                    // source.
                    val list = model.filmRepository.parseFilmList(html, source.element.id)
                    // For every non-MotChild source a successful parse is delivered here on Main,
                    // and loading then continues to the category setup below.
                    withContext(Dispatchers.Main) {
                        model.fetchInitialFilmSuccess(list)
                    }
                } else if (response.code in listOf(403, 503, 401)) {
                    // A 401, 403 or 503 is not an error: the URL goes to the WebView path and
                    // category setup still runs. Any other failing code, such as 404 or 500,
                    // delivers no list and also falls through to the categories.
                    withContext(Dispatchers.Main) {
                        // latestUrl is passed unchanged, so the WebView path is given the same
                        // address this request used, including MotChild's page=1 URL.
                        model.fetchInitialWebViewUrl(latestUrl)
                    }
                }
            }
            
            // Labels are the keys of categoryLabelToUrl, so a repeated label within one list would
            // keep only its last URL. The order also matters, because the first two entries are
            // prefetched below. Unknown ids fall back to the generic list built through FilmApi.
            val categories: List<Pair<String, String>> = when (source.element.id) {
                "kkphim" -> listOf(
                    "Phim Bộ" to "${source.element.baseUrl}/danh-sach/phim-bo",
                    "Phim Lẻ" to "${source.element.baseUrl}/danh-sach/phim-le",
                    "Hoạt Hình" to "${source.element.baseUrl}/danh-sach/hoat-hinh",
                    "TV Shows" to "${source.element.baseUrl}/danh-sach/tv-shows",
                    "Phim Chiếu Rạp" to "${source.element.baseUrl}/danh-sach/phim-chieu-rap",
                    "Hàn Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "han-quoc"),
                    "Trung Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "trung-quoc"),
                    "Việt Nam" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "viet-nam"),
                    "Âu Mỹ" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "au-my"),
                    "Hành Động" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hanh-dong"),
                    "Võ Thuật" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "vo-thuat"),
                    "Cổ Trang" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "co-trang"),
                    "Hình Sự" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hinh-su"),
                    "Trẻ Em" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tre-em"),
                    "Kinh Dị" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "kinh-di"),
                    "Khoa Học" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "khoa-hoc"),
                    "Bí Ẩn" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "bi-an"),
                    "Lịch Sử" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "lich-su"),
                    "Tâm Lý" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tam-ly"),
                    "Hài Hước" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hai-huoc"),
                    "Kinh Điển" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "kinh-dien"),
                    "Tình Cảm" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tinh-cam"),
                    "Thể Thao" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "the-thao"),
                    "Tài Liệu" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tai-lieu")
                )
                "rophim" -> listOf(
                    "Phim Hot" to "${source.element.baseUrl}/baseapi/api/v1/movies/view-weekly",
                    "Phim Lẻ" to "${source.element.baseUrl}/baseapi/api/v1/movies/by-type/movie?sort=id&order=desc",
                    "Phim Bộ" to "${source.element.baseUrl}/baseapi/api/v1/movies/by-type/series?sort=id&order=desc",
                    "Cổ Trang" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "co-trang"),
                    "Hành Động" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hanh-dong"),
                    "Viễn Tưởng" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "vien-tuong"),
                    "Hình Sự" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hinh-su"),
                    "Kinh Dị" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "kinh-di"),
                    "Phiêu Lưu" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "phieu-luu"),
                    "Khoa Học" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "khoa-hoc"),
                    "Tài Liệu" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tai-lieu"),
                    "Tâm Lý" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tam-ly"),
                    "Thể Thao" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "the-thao"),
                    "Chiến Tranh" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "chien-tranh"),
                    "Hoạt Hình" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hoat-hinh"),
                    "Lãng Mạn" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "lang-man"),
                    "Hài Hước" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hai-huoc"),
                    "Trung Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "trung-quoc"),
                    "Việt Nam" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "viet-nam"),
                    "Hàn Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "han-quoc"),
                    "Nhật Bản" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "nhat-ban"),
                    "Âu Mỹ" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "au-my"),
                    "Thái Lan" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "thai-lan"),
                    "Hồng Kông" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "hong-kong"),
                    "Đài Loan" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "dai-loan"),
                    "Ấn Độ" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "an-do")
                )
                "tecede" -> listOf(
                    "Phim Hot" to "${source.element.baseUrl}/films/high-rate-film",
                    "Phim Chiếu Rạp" to "${source.element.baseUrl}/films/phim-chieu-rap",
                    "Trung Quốc" to "${source.element.baseUrl}/films/china-film",
                    "3D Trung Quốc" to "${source.element.baseUrl}/films/china3d",
                    "Hàn Quôc" to "${source.element.baseUrl}/films/korea-film",
                    "Phim Nổi Bật" to "${source.element.baseUrl}/films/phim-noi-bat",
                    "Anime mới" to "${source.element.baseUrl}/films/anime-moi",
                    "Anime" to "${source.element.baseUrl}/films/anime",
                    "tokusatsu" to "${source.element.baseUrl}/films/tokusatsu"
                )
                "motchild" -> listOf(
                    "Phim bộ" to "${source.element.baseUrl}/phim-bo/",
                    "Phim lẻ" to "${source.element.baseUrl}/phim-le/",
                    "Hoạt hình" to "${source.element.baseUrl}/the-loai/hoat-hinh/",
                    "Hành động" to "${source.element.baseUrl}/the-loai/hanh-dong/",
                    "Cổ trang" to "${source.element.baseUrl}/the-loai/co-trang/",
                    "Chiến tranh" to "${source.element.baseUrl}/the-loai/chien-tranh/",
                    "Kinh dị" to "${source.element.baseUrl}/the-loai/kinh-di/",
                    "Tình cảm" to "${source.element.baseUrl}/the-loai/tinh-cam/"
                )
                "vsmov" -> listOf(
                    "Phim Bộ" to "${source.element.baseUrl}/api/danh-sach/phim-bo",
                    "Phim Lẻ" to "${source.element.baseUrl}/api/danh-sach/phim-le",
                    "Hoạt Hình" to "${source.element.baseUrl}/api/danh-sach/hoat-hinh",
                    "TV Shows" to "${source.element.baseUrl}/api/danh-sach/tv-shows",
                    "Phim Chiếu Rạp" to "${source.element.baseUrl}/api/danh-sach/phim-chieu-rap",
                    "Nhật Bản" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "nhat-ban"),
                    "Trung Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "trung-quoc"),
                    "Việt Nam" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "viet-nam"),
                    "Hàn Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "han-quoc"),
                    "Âu Mỹ" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "au-my"),
                    "Hồng Kông" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "hong-kong"),
                    "Đài Loan" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "dai-loan"),
                    "Thái Lan" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "thai-lan"),
                    "Ấn Độ" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "an-do"),
                    "Hành Động" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hanh-dong"),
                    "Hành Động & Phiêu Lưu" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hanh-dong-phieu-luu"),
                    "Võ Thuật" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "vo-thuat"),
                    "Kiếm Hiệp" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "kiem-hiep"),
                    "Cổ Trang" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "co-trang"),
                    "Hình Sự" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hinh-su"),
                    "Tội Phạm" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "toi-pham"),
                    "Chính Trị - Chiến Tranh" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "chinh-tri-chien-tranh"),
                    "Lãng Mạn" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "lang-man"),
                    "Học Đường" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hoc-duong"),
                    "Kinh Dị" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "kinh-di"),
                    "Hài" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hai"),
                    "Khoa Học Viễn Tưởng" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "khoa-hoc-vien-tuong"),
                    "Bí Ẩn" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "bi-an"),
                    "Tâm Lý" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tam-ly"),
                    "Hài Hước" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hai-huoc"),
                    "Kinh Điển" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "kinh-dien")
                )
                else -> listOf(
                    "Âu Mỹ" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "au-my"),
                    "Hàn Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "han-quoc"),
                    "Trung Quốc" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "trung-quoc"),
                    "Việt Nam" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "viet-nam"),
                    "Thái Lan" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "thai-lan"),
                    "Hồng Kông" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "hong-kong"),
                    "Nhật Bản" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "nhat-ban"),
                    "Đài Loan" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "dai-loan"),
                    "Ấn Độ" to com.example.hongtv.network.FilmApi.getFilmCountryUrl(source.element, "an-do"),
                    "Hành Động" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hanh-dong"),
                    "Phiêu Lưu" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "phieu-luu"),
                    "Hoạt Hình" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hoat-hinh"),
                    "Hài" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "phim-hai"),
                    "Hình Sự" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "hinh-su"),
                    "Tài Liệu" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tai-lieu"),
                    "Chính Kịch" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "chinh-kich"),
                    "Gia Đình" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "gia-dinh"),
                    "Giả Tưởng" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "gia-tuong"),
                    "Lịch Sử" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "lich-su"),
                    "Kinh Dị" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "kinh-di"),
                    "Nhạc" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "phim-nhac"),
                    "Bí Ẩn" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "bi-an"),
                    "Lãng Mạn" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "lang-man"),
                    "Viễn Tưởng" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "khoa-hoc-vien-tuong"),
                    "Gây Cấn" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "gay-can"),
                    "Chiến Tranh" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "chien-tranh"),
                    "Tâm Lý" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tam-ly"),
                    "Tình Cảm" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "tinh-cam"),
                    "Cổ Trang" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "co-trang"),
                    "Miền Tây" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "mien-tay"),
                    "Phim 18+" to com.example.hongtv.network.FilmApi.getFilmGenreUrl(source.element, "phim-18")
                )
            }
            
            // The map is filled before the labels are published or fetched, so every label passed
            // on afterwards already has its URL here.
            categories.forEach { (label, url) ->
                model.categoryLabelToUrl[label] = url
            }
            // The UI receives the whole list in its declared order.
            withContext(Dispatchers.Main) {
                // By now categoryLabelToUrl has been filled on the calling context. Entries are
                // only added or overwritten there, never cleared, so a label shared with an
                // earlier loaded source, such as "Phim Lẻ", now maps to this source's URL. An
                // unknown source id publishes the generic fallback list of 31 entries.
                model.fetchInitialCategoryMap(categories)
            }

            // Only the first two categories are loaded at once, and take(2) simply yields fewer
            // entries if the list is shorter. For kkphim these are "Phim Bộ" and "Phim Lẻ", and
            // for rophim "Phim Hot" and "Phim Lẻ".
            categories.take(2).forEach { (label, _) ->
                model.fetchCategoryData(label)
            }
        } catch (e: Exception) {
            // This catches failures of the latest-list request, of parsing and of category setup
            // alike. A null message shows as "Unknown error".
            model._filmState.value = MainViewModel.FilmUiState.Error(e.message ?: "Unknown error")
        }
    }
}

/**
 * Publishes the source with its resolved domain as the current one, so later list, search and
 * detail requests build their URLs on it.
 */
private fun applyResolvedSource(
    model: MainViewModel,
    source: kotlin.jvm.internal.Ref.ObjectRef<com.example.hongtv.network.FilmApi.FilmSource>
) {
    // source.element is read when this runs on Main, right after the ref was reassigned, so the
    // published value is the copy with the resolved baseUrl.
    model._currentFilmSource.value = source.element
}
