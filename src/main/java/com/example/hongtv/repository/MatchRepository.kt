package com.example.hongtv.repository

import com.example.hongtv.model.Match
import com.example.hongtv.network.SportsApi
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Reads each sports source's reply into matches; a reply that cannot be read gives none.
 *
 * The JSON sources list items under "data" with id, home, away, homeLogo, awayLogo, league,
 * time (epoch ms), status ("live", "upcoming" or "finished"), score, commentator, url (the match
 * page), stream, streams (label to URL), fixtureId (the livestats fixture) and thumbnail. Ids get
 * the source's name as prefix, so one source's ids never meet another's. startTime is the start
 * as the list shows it ("HH:mm dd/MM", Vietnam time), or "FT" once finished.
 *
 * The Xoilac and Biaom pages hold one link per match:
 * `<a class="match live" href="…" data-id data-time data-fixture data-stream>` holding .league,
 * .home and .away (each with its logo img), .score, .time (the shown start or status), .blv and
 * img.thumb.
 */
class MatchRepository {
    fun parseXoiche(body: String): List<Match> =
        items(body, "Xoiche") { o, m -> m.copy(referenceId = SportsApi.XOICHE_SOURCES_API.format(o.optString("id"))) }

    /** A match's sources reply, {"data":[{"label","url"}]}, as label to URL; null when it has none. */
    fun parseXoicheSources(body: String): Map<String, String>? = runCatching {
        objects(JSONObject(body).getJSONArray("data")).associate { it.getString("label") to it.getString("url") }
    }.getOrNull()?.ifEmpty { null }

    fun parseGavang(body: String, source: String): List<Match> = items(body, source)
    fun parseGavang33(body: String, source: String = "Gavang33"): List<Match> = items(body, source)

    /** The paged reply to the POST {date,page,pageSize,isLive}: {"data":{"list":[…],"page","pageSize","total"}}. */
    fun parseVuasanco(body: String): List<Match> = items(body, "Vuasanco", { it.optJSONObject("data")?.optJSONArray("list") })

    fun parseCola(body: String): List<Match> = items(body, "Cola")
    fun parseGiovang(body: String): List<Match> = items(body, "Giovang")
    fun parseChuoiChien(body: String): List<Match> = items(body, "ChuoiChien")

    /** Saoke items name their room's stream by streamId, played from the lauthaitv HLS and FLV hosts. */
    fun parseSaoke(body: String): List<Match> = items(body, "Saoke") { o, m ->
        val key = o.optString("streamId")
        if (key.isEmpty()) m
        else m.copy(streams = mapOf("HD" to SportsApi.LAUTHAITV_HLS_BASE.format(key), "FLV" to SportsApi.LAUTHAITV_FLV_BASE.format(key)))
    }

    fun parseBiaom(body: String): List<Match> = cards(body, SportsApi.BIAOM_ORIGIN, "Biaom", null)
    fun parseXoilac(html: String, baseUrl: String, sport: String): List<Match> = cards(html, baseUrl, "Xoilac", sport)

    /** The same matches as a sport page, as JSON items whose url is relative to baseUrl. */
    fun parseXoilacJson(body: String, baseUrl: String, sport: String): List<Match> =
        items(body, "Xoilac", base = baseUrl) { _, m -> m.copy(league = m.league ?: sport.takeIf { it != "all" }) }

    /**
     * The FB list: matches split by "^", their fields by "|" (id, time, status, league, home, away,
     * homeLogo, awayLogo), then one field per stream as "label!url".
     */
    fun parseXoilacVnFb(body: String): List<Match> = body.split("^").map { it.trim().split("|") }
        .filter { it.size >= FB_FIELDS.size }
        .map { f ->
            val streams = f.drop(FB_FIELDS.size).map { it.split("!", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
            item(JSONObject(FB_FIELDS.zip(f).toMap()), "Xoilac", "").copy(streams = streams.ifEmpty { null })
        }

    /**
     * S8 items carry score_reference_id.provider_fixture_id, which is also their livestats fixture;
     * scores holds {providerMatchId, homeScore, awayScore, status} by that id and wins over the item.
     */
    fun parseS8(body: String, scores: Map<String, JSONObject>): List<Match> = items(body, "S8") { o, m ->
        val fid = o.optJSONObject("score_reference_id")?.optString("provider_fixture_id").orEmpty().ifEmpty { null }
        val s = scores[fid] ?: return@items m.copy(referenceId = fid)
        val status = s.optString("status")
        m.copy(
            referenceId = fid, score = "${s.optInt("homeScore")} - ${s.optInt("awayScore")}", isLive = status == "live",
            startTime = if (status == "finished") "FT" else m.startTime
        )
    }

    /**
     * One match per item of the room's matches, as watched in that room: its anchor's nickName
     * comments, the live room's cover is the picture and the room's detail
     * (data.stream.{hdM3u8,m3u8,hdFlv,flv}) gives the streams.
     */
    fun parseSocoLive(room: String, matches: JSONArray, roomInfo: JSONObject, detail: JSONObject?): List<Match> {
        val stream = detail?.optJSONObject("data")?.optJSONObject("stream")
        val streams = SOCO_QUALITIES.mapNotNull { (key, label) -> stream?.optString(key)?.takeIf { it.isNotEmpty() }?.let { label to it } }.toMap()
        return runCatching {
            objects(matches).map { o ->
                val anchor = objects(o.optJSONArray("anchors") ?: JSONArray()).firstOrNull { it.optJSONObject("anchor")?.optString("roomNum") == room }
                item(o, "SocoLive", "").let { m ->
                    m.copy(
                        id = "${m.id}_$room", matchUrl = "${SportsApi.SOCOLIVE_REFERER}room/$room", commentator = anchor?.optString("nickName")?.trim(),
                        thumbnailUrl = roomInfo.text("cover") ?: m.thumbnailUrl, streams = streams.ifEmpty { null }
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun items(
        body: String,
        source: String,
        list: (JSONObject) -> JSONArray? = { it.optJSONArray("data") },
        base: String = "",
        adjust: (JSONObject, Match) -> Match = { _, m -> m }
    ): List<Match> = runCatching {
        objects(list(JSONObject(body)) ?: JSONArray()).map { adjust(it, item(it, source, base)) }
    }.getOrDefault(emptyList())

    private fun item(o: JSONObject, source: String, base: String): Match {
        val home = o.optString("home")
        val away = o.optString("away")
        val time = o.optLong("time")
        val status = o.optString("status")
        return Match(
            id = "${source.lowercase()}_${o.optString("id")}", title = "$home vs $away", homeTeam = home, awayTeam = away,
            homeLogo = o.text("homeLogo"), awayLogo = o.text("awayLogo"),
            startTime = if (status == "finished") "FT" else formatStartTime(time), timestamp = time,
            league = o.text("league"), source = source,
            matchUrl = o.text("url")?.let { if (base.isEmpty()) it else URI(base).resolve(it).toString() },
            streamUrl = o.text("stream"),
            streams = o.optJSONObject("streams")?.let { s -> s.keys().asSequence().associateWith { s.getString(it) } },
            thumbnailUrl = o.text("thumbnail"), score = o.text("score"), commentator = o.text("commentator"),
            isLive = status == "live", referenceId = o.text("fixtureId")
        )
    }

    private fun cards(html: String, base: String, source: String, sport: String?): List<Match> = runCatching {
        Jsoup.parse(html, base).select("a.match[href]").map { a ->
            fun part(query: String) = a.selectFirst(query)?.text()?.trim()?.ifEmpty { null }
            fun image(query: String) = a.selectFirst(query)?.absUrl("src")?.ifEmpty { null }
            val home = part(".home").orEmpty()
            val away = part(".away").orEmpty()
            Match(
                id = "${source.lowercase()}_${a.attr("data-id")}", title = "$home vs $away", homeTeam = home, awayTeam = away,
                homeLogo = image(".home img"), awayLogo = image(".away img"), startTime = part(".time"),
                timestamp = a.attr("data-time").toLongOrNull() ?: 0, league = part(".league") ?: sport?.takeIf { it != "all" },
                source = source, matchUrl = a.absUrl("href"), streamUrl = a.attr("data-stream").ifEmpty { null },
                thumbnailUrl = image("img.thumb"), score = part(".score"), commentator = part(".blv"),
                isLive = a.hasClass("live"), referenceId = a.attr("data-fixture").ifEmpty { null }
            )
        }
    }.getOrDefault(emptyList())

    private fun objects(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it) }
    private fun JSONObject.text(key: String) = optString(key).ifEmpty { null }
    private fun formatStartTime(ms: Long) = if (ms <= 0) null
        else SimpleDateFormat("HH:mm dd/MM", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh") }.format(Date(ms))

    private companion object {
        val FB_FIELDS = listOf("id", "time", "status", "league", "home", "away", "homeLogo", "awayLogo")
        val SOCO_QUALITIES = listOf("hdM3u8" to "FHD", "m3u8" to "HD", "hdFlv" to "HD_FLV", "flv" to "SD_FLV")
    }
}
