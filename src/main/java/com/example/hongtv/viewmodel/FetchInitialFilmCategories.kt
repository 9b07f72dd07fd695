/*
 * Publishes the films as the success state, then registers a fixed set of category labels. Each
 * label gets a URL built from the current base URL of the source, and an empty film list in the
 * categorized map. The source is passed as a reference, so the base URL used is whatever the
 * reference holds at call time.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Film
import com.example.hongtv.network.FilmApi
import kotlin.jvm.internal.Ref

internal suspend fun MainViewModel.fetchInitialFilmCategories(
    films: List<Film>,
    source: Ref.ObjectRef<FilmApi.FilmSource>
) {
    _filmState.value = MainViewModel.FilmUiState.Success(films)

    // Each URL is the base URL plus a path, so a base URL B makes the first label map to
    // B/danh-sach.
    val categories = listOf(
        "Phim mới" to "${source.element.baseUrl}/danh-sach",
        "Phim hot tuần" to "${source.element.baseUrl}/danh-sach/phim-hot-tuan",
        "Phim bộ" to "${source.element.baseUrl}/danh-sach/phim-bo",
        "Phim lẻ" to "${source.element.baseUrl}/danh-sach/phim-le",
        "Phim chiếu rạp" to "${source.element.baseUrl}/danh-sach/phim-chieu-rap",
        "Trung Quốc" to "${source.element.baseUrl}/quoc-gia/trung-quoc",
        "Hàn Quốc" to "${source.element.baseUrl}/quoc-gia/han-quoc",
        "Hồng Kông" to "${source.element.baseUrl}/quoc-gia/hong-kong",
        "Thái Lan" to "${source.element.baseUrl}/quoc-gia/thai-lan",
        "Nhật Bản" to "${source.element.baseUrl}/quoc-gia/nhat-ban",
        "Đài Loan" to "${source.element.baseUrl}/quoc-gia/dai-loan",
        "Cổ Trang" to "${source.element.baseUrl}/the-loai/co-trang",
        "Bí ẩn" to "${source.element.baseUrl}/the-loai/bi-an",
        "Gia Đình" to "${source.element.baseUrl}/the-loai/gia-dinh",
        "Tâm Lý" to "${source.element.baseUrl}/the-loai/tam-ly",
        "Hài Hước" to "${source.element.baseUrl}/the-loai/hai-huoc",
        "Hành Động" to "${source.element.baseUrl}/the-loai/hanh-dong",
        "Hình Sự" to "${source.element.baseUrl}/the-loai/hinh-su",
        "Khoa Học" to "${source.element.baseUrl}/the-loai/khoa-hoc",
        "Kinh Dị" to "${source.element.baseUrl}/the-loai/kinh-di",
        "Phiêu Lưu" to "${source.element.baseUrl}/the-loai/phieu-luu",
        "Viễn Tưởng" to "${source.element.baseUrl}/the-loai/vien-tuong",
        "Short" to "${source.element.baseUrl}/the-loai/short-drama"
    )

    // Register each category and add an empty entry to the existing map
    for ((label, url) in categories) {
        // If a label is already registered, its URL is replaced.
        categoryLabelToUrl[label] = url
        // The map is copied before each change, so every assignment is a new map object. Entries
        // not in this list are kept, but an entry with the same label is reset to an empty list.
        _categorizedFilms.value = _categorizedFilms.value.toMutableMap().apply {
            put(label, emptyList<Film>())
        }
    }
    // Marks "Latest" as already fetched and sets its page counter to 1.
    fetchedCategories.add("Latest")
    categoryPages["Latest"] = 1
}
