/*
 * Holds the endpoints, header values and user-agent strings for a set of live sports sources, and
 * picks the Referer, Origin and User-Agent to send for a given source name and stream URL. Each
 * picker first hands film sources to FilmApi. It then walks an ordered when chain that matches on
 * the upper-cased source name and on substrings of the lower-cased URL, so the first matching
 * branch wins. getOriginForSource reuses getRefererForSource for one case and otherwise falls back
 * to the scheme and host of the referer it is given. Several header values are vars that start
 * empty and are read at call time by the pickers.
 */
package com.example.hongtv.network

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SportsApi {
    /**
     * These Vuasanco values are vars, so they can be reassigned at runtime and the pickers read
     * them on each call, while SOURCES keeps the values present when the object was first
     * initialized.
     */
    var VUASANCO_WEB_DOMAIN         = "https://vsc9.com"
    var VUASANCO_API_URL            = "https://vsc9.com/api/data/lives/matches"
    var VUASANCO_ORIGIN             = "https://vsc9.com"
    var VUASANCO_REFERER            = "https://vsc9.com/"
    
    /**
     * The %s is a format slot inside the matches path and is not filled anywhere in this object.
     */
    const val XOICHE_SOURCES_API    = "https://xoiche.tv/api/matches/%s/sources"
    
    const val XOICHE_API_URL        = "https://xoiche.tv/api/matches"
    const val XOICHE_ORIGIN         = "https://xoiche.tv"
    const val XOICHE_REFERER        = "https://xoiche.tv/"
    const val SAOKE_API_URL         = "https://skapi.66887979.xyz/v2/saoke/home-data"
    var SAOKE_WEB_DOMAIN            = ""
    /**
     * Both templates take the same %s slot, giving an HLS playlist URL or an FLV URL for one
     * value.
     */
    const val LAUTHAITV_HLS_BASE    = "https://hls.lauthaitv.cc/live/%s/index.m3u8"
    const val LAUTHAITV_FLV_BASE    = "https://flv.lauthaitv.cc/live/%s.flv"
    /**
     * These start empty, so the ChuoiChien entry in SOURCES is built with empty Origin and Referer
     * values.
     */
    var CHUOICHIEN_API_ORIGIN       = ""
    var CHUOICHIEN_API_REFERER      = ""
    const val CHUOICHIEN_BASE_URL   = "https://active.chuoichientv.xyz/?domain=cctv"
    // Origin/Referer khi phat stream
    const val CHUOICHIEN_VIDEO_ORIGIN  = "https://live.chuoichien.tv"
    const val CHUOICHIEN_VIDEO_REFERER = "https://live.chuoichien.tv/"
    
    /**
     * SOURCES reads index 0 for the Xoilac entry, so this list must not be empty.
     */
    val XOILAC_BASE_URLS            = listOf("https://xoilacz.vip")
    var XOILAC_WEB_DOMAIN           = ""
    var XOILAC_ORIGIN               = "https://xlz.domainkqt.cc"
    var XOILAC_REFERER              = "https://xlz.domainkqt.cc/"
    const val XOILAC_FALLBACK_URL   = ""

    // Base URL cho cac nguon khac
    const val S8_BASE_URL           = "https://s8tv.live"
    const val GAVANG_BASE_URL       = "https://bit.ly/gavang24h"
    const val GAVANG33_BASE_URL     = "https://gavang33.live"
    const val GAVANG33_API_URL      = "https://gavangtv-api.adviceme.io/api/v1/matches"
    const val BIAOM_BASE_URL        = "https://dk.keodinh.net/go/biaomtv"
    const val GIOVANG_BASE_URL      = "https://giovang.org"
    const val VUASANCO_BASE_URL     = "https://vsc365.com/mlink/?branchseo=vsc"
    const val SAOKE_BASE_URL        = "https://live-saoke.mediastation.live/?url=live"
    const val SAOKE_ORIGIN          = "https://sk.mediastation.live"
    const val SAOKE_REFERER         = "https://sk.mediastation.live/"

    /**
     * Empty until assigned; getS8ScoresUrl treats empty as unset and falls back to S8_BASE_URL,
     * while getOriginForSource returns it as is.
     */
    var S8_ORIGIN                   = ""
    var S8_REFERER                  = ""
    var GAVANG_ORIGIN               = ""
    var GAVANG_REFERER              = ""
    var GAVANG33_ORIGIN             = ""
    var GAVANG33_REFERER            = ""
    var BIAOM_ORIGIN                = ""
    var BIAOM_REFERER               = ""
    var GIOVANG_ORIGIN              = ""
    var GIOVANG_REFERER             = ""

    const val SOCOLIVE_REFERER      = "https://socolivedz.com/"
    const val SOCOLIVE_API_URL      = "https://json.vnres.co/all_live_rooms.json"
    
    // User agents dung chung
    const val USER_AGENT_COMMON     = "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36"
    const val USER_AGENT_CHROME     = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36"
    const val USER_AGENT_MOZILLA    = "Mozilla/5.0"

    // Cau hinh cho tung nguon
    val SOURCES = listOf(
        SourceConfig("Vuasanco", VUASANCO_API_URL, VUASANCO_ORIGIN, VUASANCO_REFERER, USER_AGENT_COMMON),
        SourceConfig("Xoiche", XOICHE_API_URL, XOICHE_ORIGIN, XOICHE_REFERER, USER_AGENT_COMMON),
        SourceConfig("Saoke", SAOKE_API_URL, SAOKE_ORIGIN, SAOKE_REFERER, USER_AGENT_CHROME),
        SourceConfig(
            "ChuoiChien",
            "https://api-v2.chuoichientv.net/v2/matches?page=1&limit=20&type=blv",
            CHUOICHIEN_API_ORIGIN,
            CHUOICHIEN_API_REFERER,
            USER_AGENT_MOZILLA
        ),
        SourceConfig("SocoLive", SOCOLIVE_API_URL, referer = SOCOLIVE_REFERER, userAgent = USER_AGENT_MOZILLA),

        SourceConfig("Cola", "https://api.cltvlv.com/api/matches", userAgent = USER_AGENT_MOZILLA),
        
        SourceConfig("S8", "https://s8tv.live/api/fixtures/base", S8_ORIGIN, S8_REFERER, USER_AGENT_MOZILLA),
        SourceConfig(
            "Gavang",
            "https://accshub.io/app/uploads/match-content/update-content-initial.json",
            GAVANG_ORIGIN,
            GAVANG_REFERER,
            USER_AGENT_COMMON
        ),
        SourceConfig("Gavang33", GAVANG33_API_URL, GAVANG33_ORIGIN, GAVANG33_REFERER, USER_AGENT_COMMON),
        SourceConfig(
            "Xoilac",
            "${XOILAC_BASE_URLS[0]}/sport/football/filter/commentator",
            XOILAC_ORIGIN,
            XOILAC_REFERER,
            USER_AGENT_COMMON
        ),
        SourceConfig("Biaom", "https://dk.keodinh.net/go/biaomtv/live", BIAOM_ORIGIN, BIAOM_REFERER, USER_AGENT_MOZILLA),
        SourceConfig(
            "Giovang",
            "https://live-api.keonhacaitp.one/storage/livestream/live.json",
            GIOVANG_ORIGIN,
            GIOVANG_REFERER,
            USER_AGENT_MOZILLA
        )
    )

    // ---- HAM HO TRO CHO URL ----
    fun getSocoLiveMatchesUrl(): String {
        // The date is taken in GMT+7 rather than the device zone, so the file name follows that
        // zone's calendar day; for example, 20:00 UTC already falls on the next day there.
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("GMT+7")
        val today = sdf.format(Date())
        return "https://json.vnres.co/match/matches_$today.json"
    }

    fun getS8ScoresUrl(providerMatchIds: List<String>): String {
        val base = if (S8_ORIGIN.isEmpty()) S8_BASE_URL else S8_ORIGIN
        // Ids are joined with commas and not URL-encoded, so ["12","34"] gives
        // providerMatchIds=12,34, and an empty list leaves the parameter empty.
        return "$base/api/fixtures/scores?providerMatchIds=${providerMatchIds.joinToString(",")}"
    }

    fun getSocoDetailUrl(roomNum: String): String {
        return "https://json.vnres.co/room/$roomNum/detail.json"
    }

    // ---- UTILITY CHUNG ----
    
    /**
     * Kiem tra xem mot nguon co phai la nguon phim khong.
     * Cac nguon the thao luon tra ve false, con lai hoi FilmApi.
     */
    fun isFilmSource(source: String?, currentUrl: String): Boolean {
        // A null source becomes an empty string, which matches no excluded name, so FilmApi is
        // still asked, with the original null.
        val s = source?.lowercase() ?: ""
        // Exclusion list
        val excluded = setOf("gavang33", "gavang", "vuasanco", "xoiche", "xoilac", "chuoichien", "s8", "cola", "giovang", "biaom", "saoke", "socolive")
        // Matching is exact after lower-casing, so "Gavang33" is excluded but a name like "Gavang
        // Live" is not.
        if (s in excluded) return false
        // fallback to FilmApi
        return FilmApi.isFilmSource(source, currentUrl)
    }

    /**
     * Lay Referer phu hop cho nguon.
     */
    fun getRefererForSource(source: String?, matchUrl: String?, currentUrl: String): String {
        // Name checks below use contains on this upper-cased copy, while most URL checks use the
        // lower-cased url; the currentUrl.contains checks stay case-sensitive.
        val s = source?.uppercase() ?: ""
        val url = currentUrl.lowercase()
        
        // Asks FilmApi directly, without the exclusion set of isFilmSource, and turns a null
        // referer from FilmApi into an empty string.
        if (FilmApi.isFilmSource(source, currentUrl)) return FilmApi.getRefererForSource(matchUrl, currentUrl) ?: ""
        
        // These flags are plain substring tests on the whole URL, so any URL containing, say,
        // "active" or "playback" counts.
        val isGavangCdn = url.contains("livetl") || url.contains("playback")
        val isChuoiCdn = url.contains("edgemaxcdn") || url.contains("chuoit") || url.contains("chuoig") || url.contains("100ycdn") || url.contains("hdplaylink") || url.contains("cctv") || url.contains("active")
        // The pattern is rebuilt on every call; a match anywhere in the URL, even a bare "/live/"
        // segment, routes to the Xoilac referer unless an earlier branch wins.
        val isXoilacCdn = Regex("xlz|cdnlive|pro\\d*cdn|buzzscore|cdn77|live2\\.pro|vebo|bitly|ok-|industry|bongco|malaysiandigest|stemcell|streamby|cdn88|domainkqt|domaincdn|m3u8delivery|drovaxcontentdelivery|felnorastreamvault|streamvault|livecdn|streamhaul|quickscoreboardz|/live/channel|/live/", RegexOption.IGNORE_CASE).containsMatchIn(url)

        // Branch order decides the result: GAVANG33 is tested before GAVANG because "GAVANG33"
        // also contains "GAVANG", and the Saoke and Xoiche URL hints win over every name check
        // below them.
        return when {
            s.contains("SAOKE") || url.contains("saoke") || url.contains("sk.mediastation") -> SAOKE_REFERER
            // An empty matchUrl is skipped here and falls back to XOICHE_REFERER.
            s.contains("XOICHE") || url.contains("xoiche") -> matchUrl?.takeIf { it.isNotEmpty() } ?: XOICHE_REFERER
            s.contains("VUASANCO") -> VUASANCO_REFERER
            s.contains("GAVANG33") -> GAVANG33_REFERER
            isGavangCdn || s.contains("GAVANG") -> GAVANG_REFERER
            s.contains("XOILAC") || isXoilacCdn -> XOILAC_REFERER
            isChuoiCdn || s.contains("CHUOI") || currentUrl.contains("chuoichien") || currentUrl.contains("cctv") -> {
                // The match page is used only if it points at a ChuoiChien-like address; otherwise
                // the fixed video referer is sent.
                if (matchUrl != null && matchUrl.isNotEmpty() && (matchUrl.contains("chuoichien") || matchUrl.contains("cctv") || matchUrl.contains("active"))) matchUrl
                else CHUOICHIEN_VIDEO_REFERER
            }
            s.contains("SOCO") -> SOCOLIVE_REFERER
            // Unlike the Xoiche branch, only null falls back here; an empty matchUrl is returned
            // as an empty referer.
            s.contains("S8") -> matchUrl ?: S8_REFERER
            s.contains("GIOVANG") || currentUrl.contains("giovang") -> GIOVANG_REFERER
            s.contains("BIAOM") || currentUrl.contains("biaom") -> BIAOM_REFERER
            else -> matchUrl ?: ""
        }
    }

    /**
     * Lay Origin phu hop cho nguon.
     */
    fun getOriginForSource(source: String?, currentUrl: String, referer: String): String? {
        val s = source?.uppercase() ?: ""
        val url = currentUrl.lowercase()
        
        // Uses this object's isFilmSource, so names in its exclusion set never reach FilmApi for
        // the origin.
        if (isFilmSource(source, currentUrl)) return FilmApi.getOriginForSource(currentUrl)
        
        // Same test as in the referer picker, except that "hdplaylink" is not included here.
        val isChuoiCdn = url.contains("edgemaxcdn") || url.contains("chuoit") || url.contains("chuoig") || url.contains("100ycdn") || url.contains("cctv") || url.contains("active")
        val isXoilacCdn = Regex("xlz|cdnlive|pro\\d*cdn|buzzscore|cdn77|live2\\.pro|vebo|bitly|ok-|industry|bongco|malaysiandigest|stemcell|streamby|cdn88|domainkqt|domaincdn|m3u8delivery|drovaxcontentdelivery|felnorastreamvault|streamvault|livecdn|streamhaul|quickscoreboardz|/live/channel|/live/", RegexOption.IGNORE_CASE).containsMatchIn(url)

        // Xoilac is tested before the Gavang branches here, the reverse of the referer order, so a
        // Gavang source whose URL matches the Xoilac pattern gets XOILAC_ORIGIN together with
        // GAVANG_REFERER.
        return when {
            s.contains("SAOKE") || url.contains("saoke") || url.contains("sk.mediastation") -> SAOKE_ORIGIN
             s.contains("XOICHE") || url.contains("xoiche") -> XOICHE_ORIGIN
             s.contains("VUASANCO") -> VUASANCO_ORIGIN
             s.contains("XOILAC") || isXoilacCdn -> XOILAC_ORIGIN
             s.contains("GAVANG33") -> GAVANG33_ORIGIN
             s.contains("GAVANG") || url.contains("livetl") || url.contains("playback") -> GAVANG_ORIGIN
             isChuoiCdn || s.contains("CHUOI") || currentUrl.contains("chuoichien") || currentUrl.contains("cctv") ->
                 try {
                     // Calls getRefererForSource with no matchUrl; when that call reaches its
                     // ChuoiChien branch it returns CHUOICHIEN_VIDEO_REFERER, so the origin
                     // becomes that URL's scheme and host without the trailing slash.
                     val uri = Uri.parse(getRefererForSource(source, null, currentUrl))
                     if (uri.host != null) "${uri.scheme}://${uri.host}" else CHUOICHIEN_VIDEO_ORIGIN
                 } catch (e: Exception) {
                     CHUOICHIEN_VIDEO_ORIGIN
                 }
             // Returns S8_ORIGIN as stored, which is an empty string rather than null until it is
             // assigned.
             s.contains("S8") -> S8_ORIGIN
             s.contains("SAOKE") || url.contains("saoke") || url.contains("sk.mediastation") -> SAOKE_ORIGIN
             s.contains("GIOVANG") || currentUrl.contains("giovang") -> GIOVANG_ORIGIN
             s.contains("BIAOM") || currentUrl.contains("biaom") -> BIAOM_ORIGIN
             referer.isNotEmpty() -> {
                 // Lay origin tu scheme + host cua referer
                 try {
                     val uri = Uri.parse(referer)
                     if (uri.host != null) "${uri.scheme}://${uri.host}" else null
                 } catch (e: Exception) {
                     null
                 }
             }
             else -> null
         }
    }

    /**
     * Lay User-Agent phu hop cho nguon.
     */
    fun getUserAgentForSource(source: String?, currentUrl: String): String {
        val s = source?.uppercase() ?: ""
        val url = currentUrl.lowercase()
        
        // Film sources take FilmApi's agent; names in the exclusion set never get here.
        if (isFilmSource(source, currentUrl)) return FilmApi.getUserAgent()
        
        // This pattern differs from the referer and origin ones: it also matches "xoilac" and
        // "100ycdn" and lacks hosts such as cdn77 and domainkqt, so a URL can count as Xoilac for
        // the other headers but not for the agent.
        val xoilacPattern = Regex("xoilac|xlz|cdnlive|pro\\d*cdn|buzzscore|100ycdn|live2\\.pro|vebo|bitly|malaysiandigest|stemcell|streamby|cdn88|felnorastreamvault|streamvault|livecdn|streamhaul|quickscoreboardz|/live/channel|/live/", RegexOption.IGNORE_CASE)
        val isXoilac = s.contains("XOILAC") || xoilacPattern.containsMatchIn(url)
        
        // Every listed name or URL hint gets USER_AGENT_COMMON, so Saoke streams use a different
        // agent from the USER_AGENT_CHROME of its SOURCES entry; anything else, including a null
        // source with an unmatched URL, gets the short USER_AGENT_MOZILLA.
        return when {
             isXoilac || s.contains("SOCO") || s.contains("GAVANG") || s.contains("GAVANG33") ||
             currentUrl.contains("cloudflarestream") || currentUrl.contains("vmttv") || currentUrl.contains("qd.je") ||
             currentUrl.contains("bongco") || currentUrl.contains("bongco50") ||
             s.contains("CHUOI") || s.contains("S8") || currentUrl.contains("chuoichien") ||
             s.contains("GIOVANG") || s.contains("SAOKE") || s.contains("VUASANCO") || s.contains("XOICHE") -> USER_AGENT_COMMON
            
             else -> USER_AGENT_MOZILLA // Default fallback
        }
    }
}
