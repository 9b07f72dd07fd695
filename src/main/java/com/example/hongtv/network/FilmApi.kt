/*
 * Builds request URLs and HTTP header values for several film sources, as pure string work with no
 * mutable state. Each URL builder picks its path pattern from a FilmSource's id. The classify,
 * referer and origin helpers instead match substrings in lowercased page or stream URLs to choose
 * header values.
 */
package com.example.hongtv.network

object FilmApi {
    /**
     * The id, not the name, is the key every when below matches on. Each baseUrl lacks a trailing
     * slash, so appended paths start with "/".
     */
    data class FilmSource(val name: String, val baseUrl: String, val id: String)
    
    val SOURCES = listOf(
        FilmSource("Nguồn C", "https://phim.nguonc.com", "nguonc"),
        FilmSource("KKPhim", "https://phimapi.com", "kkphim"),
        FilmSource("VSMov", "https://vsmov.com", "vsmov"),

        FilmSource("Tecede", "https://movie1-api-worker.filmworker.example", "tecede"),
        FilmSource("MotChill", "https://motchillw.sh", "motchild"),

    )

    fun getFilmLatestUrl(source: FilmSource): String {
        /**
         * An id with no branch here, including any new source, gets the nguonc path under its own
         * baseUrl. Adding a source therefore means adding a branch to each builder.
         */
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/danh-sach/phim-moi-cap-nhat"
            "vsmov" -> "${source.baseUrl}/api/danh-sach/phim-moi-cap-nhat"
            "tecede" -> "${source.baseUrl}/films/phim-moi"
            "motchild" -> "${source.baseUrl}/"
            else -> "${source.baseUrl}/api/films/phim-moi-cap-nhat" // nguonc format
        }
    }

    /**
     * The keyword is form-encoded as UTF-8, so a space becomes "+" and non-ASCII letters become
     * percent-escaped bytes. The "tecede" id searches a fixed host rather than its baseUrl.
     */
    fun getFilmSearchUrl(source: FilmSource, keyword: String): String {
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/v1/api/tim-kiem?keyword=${java.net.URLEncoder.encode(keyword, "UTF-8")}"
            "vsmov" -> "${source.baseUrl}/api/tim-kiem?keyword=${java.net.URLEncoder.encode(keyword, "UTF-8")}"
            "tecede" -> "https://phim.nguonc.com/api/films/search?keyword=${java.net.URLEncoder.encode(keyword, "UTF-8")}"
            "motchild" -> "${source.baseUrl}/searchapi/search?q=${java.net.URLEncoder.encode(keyword, "UTF-8")}"
            else -> "${source.baseUrl}/api/films/search?keyword=${java.net.URLEncoder.encode(keyword, "UTF-8")}"
        }
    }

    fun getFilmDetailUrl(source: FilmSource, slug: String): String {
        return when (source.id) {
            "kkphim" -> {
                // Keeps the text after the first colon, so "x:ten-phim" gives "ten-phim", and a
                // slug without a colon is used as is.
                val realId = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/phim/${realId}"
            }
            "vsmov" -> {
                val realId = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/api/phim/${realId}"
            }
            "tecede" -> {
                val realId = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/movie-detail/${realId}"
            }
            "motchild" -> {
                // Slug có thể là link đầy đủ hoặc đường dẫn tương đối
                 if (slug.startsWith("http")) slug else "${source.baseUrl}${slug}"
            }
            else -> {
                val realId = if (slug.contains(":")) slug.substringAfter(":") else slug
                "${source.baseUrl}/api/film/${realId}"
            }
        }
    }

    /**
     * The "tecede" id goes to a fixed host; "motchild" has no branch and takes the else path under
     * its own baseUrl.
     */
    fun getFilmGenreUrl(source: FilmSource, slug: String): String {
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/v1/api/the-loai/$slug"
            "vsmov" -> "${source.baseUrl}/api/the-loai/$slug"
            "tecede" -> "https://phimapi.com/v1/api/the-loai/$slug"
            else -> "${source.baseUrl}/api/films/the-loai/$slug"
        }
    }

    /**
     * Same branch layout as the genre builder, with the quoc-gia segment in place of the-loai.
     */
    fun getFilmCountryUrl(source: FilmSource, slug: String): String {
        return when (source.id) {
            "kkphim" -> "${source.baseUrl}/v1/api/quoc-gia/$slug"
            "vsmov" -> "${source.baseUrl}/api/quoc-gia/$slug"
            "tecede" -> "https://phimapi.com/v1/api/quoc-gia/$slug"
            else -> "${source.baseUrl}/api/films/quoc-gia/$slug"
        }
    }

    /**
     * A null source counts as empty, leaving only the URL patterns; the name is uppercased and the
     * URL lowercased before matching, but for the mixed-case token "eyJo".
     */
    fun isFilmSource(source: String?, currentUrl: String): Boolean {
        val s = source?.uppercase() ?: ""
        val url = currentUrl.lowercase()
        return s.contains("NGUONC") || s.contains("KKPHIM") || s.contains("VSMOV") || s.contains("TECEDE") || s.contains("PHIMMOI") || s.contains("FILM") || s.contains("MOTCHILD") ||
               url.contains("nguonc") || url.contains("streamc") || url.contains("amass") || url.contains("phimmoi") || 
               url.contains("kkphim") || url.contains("vsmov") || url.contains("motchill") || url.contains("filmworker") || 
               currentUrl.contains("eyJo") || url.contains("phim1280.tv") || url.contains("opstream") || url.contains("phimapi")
    }

    fun getRefererForSource(matchUrl: String?, currentUrl: String): String? {
        val url = currentUrl.lowercase()
        // Branches run in order and the first match wins, so a currentUrl naming kkphim or phimapi
        // gets that referer whatever matchUrl holds. Every branch yields a non-null string.
        return when {
            url.contains("kkphim") || url.contains("phimapi") -> "https://kkphim.vip/"
            url.contains("vsmov") -> "https://vsmov.com/"
            
            // MotChill: link embed tự làm Referer
            matchUrl?.contains("motchill") == true -> {
                // matchUrl is smart-cast to non-null here because the branch condition only passes
                // when it is non-null. An embed link is returned unchanged as its own referer.
                if (matchUrl.contains("embed")) {
                    matchUrl
                } else if (url.contains(".m3u8") || url.contains("phimapi") || url.contains("opstream")) {
                    "https://kkphim.vip/"
                } else {
                    "https://motchillw.sh/"
                }
            }

            // Nguồn C & Tecede: chỉ matchUrl chứa token eyJo mới được dùng làm Referer
            url.contains("streamc.xyz") || url.contains("amass") || url.contains("nguonc") || url.contains("phimmoi.net") -> {
                if (matchUrl.isNullOrEmpty() || !matchUrl.contains("eyJo")) {
                    "https://phim.nguonc.com/"
                } else {
                    matchUrl
                }
            }
            else -> if (matchUrl.isNullOrEmpty()) "https://phim.nguonc.com/" else matchUrl
        }
    }

    fun getOriginForSource(currentUrl: String): String? {
        val url = currentUrl.lowercase()
        // These origins lack the trailing slash the referers carry. A currentUrl matching none of
        // the patterns gets null, so callers must cope with no Origin value.
        return when {
            url.contains("kkphim") || url.contains("phimapi") || url.contains("opstream") -> "https://kkphim.vip"
            url.contains("vsmov") -> "https://vsmov.com"
            url.contains("motchill") -> "https://motchillw.sh"
            url.contains("nguonc") || url.contains("streamc.xyz") -> "https://phim.nguonc.com"
            else -> null
        }
    }

    /**
     * Returns the same fixed mobile browser string on every call, for requests that present
     * themselves as that browser.
     */
    fun getUserAgent(): String {
        return "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36"
    }
}
