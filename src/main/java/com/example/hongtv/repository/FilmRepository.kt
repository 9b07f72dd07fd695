/*
 * Turns raw response bodies from several film sources into Film lists and FilmDetail objects with
 * episode groups, telling the formats apart by sourceId, by sniffing the text, or by which JSON
 * keys are present. parseFilmList and parseFilmDetail are the entry points, and each hands page
 * markup to parseMotChildList or parseMotChildEpisodes before trying JSON. The JSON paths share
 * one recipe. They pick an image base (pathImage) and choose thumbnail and poster keys in a fixed
 * priority. They turn relative image paths into absolute URLs, normalize episode names and sort
 * episodes by the digits in their names. No state is kept between calls, and parse failures come
 * back as an empty or partial list, or as null.
 */
package com.example.hongtv.repository

import com.example.hongtv.model.Episode
import com.example.hongtv.model.EpisodeGroup
import com.example.hongtv.model.Film
import com.example.hongtv.model.FilmDetail
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Stateless parser: every method works only on its arguments, so one instance can be shared and
 * its methods called in any order.
 */
class FilmRepository {

    /**
     * Used on every description this class builds. The literal text "null" is treated like an
     * empty value, giving "".
     */
    private fun stripHtml(html: String): String {
        if (html.isEmpty() || html == "null") return ""
        // Tags are removed before entities are decoded, so a decoded "&lt;" is not stripped as a
        // tag; "&amp;" goes last, so "&amp;lt;" reads "&lt;".
        return html.replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ")
            .replace("&quot;", "\"")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .trim()
    }

    /**
     * Returns the films found in a list response. Items that were fully parsed before an exception
     * are still returned, because the catch below only ends the loop. sourceId only forces the
     * markup path; for JSON the shape of the body decides.
     */
    fun parseFilmList(json: String, sourceId: String? = null): List<Film> {
        // MotChild source is parsed from its page markup
        if (sourceId == "motchild" || (json.contains("<html") && json.contains("motchill"))) {
            return parseMotChildList(json)
        }

        val films = mutableListOf<Film>()
        try {
            // A top-level array is read with its own flat key set and returns early. Its image
            // values are stored as given, with no pathImage prefix.
            if (json.trim().startsWith("[")) {
                // Direct array format
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val id = obj.optString("id")
                    val title = obj.optString("title")
                    val image = obj.optString("image").trim()
                    // The thumbnail falls back to "image" when "thumb" is missing, blank or the
                    // literal "null", so both URLs can end up equal.
                    val thumb = obj.optString("thumb").trim().takeIf { it.isNotEmpty() && it != "null" } ?: image
                    // The slug prefers "path" and uses "id" only when "path" is empty.
                    val slugOrId = obj.optString("path").ifEmpty { id }.trim()
                    val episode = obj.optString("episode_current").trim()
                    val lang = obj.optString("lang").trim()
                    
                    films.add(Film(
                        name = title.trim(),
                        slug = slugOrId,
                        thumbUrl = thumb,
                        posterUrl = image,
                        currentEpisode = episode,
                        language = lang,
                        description = stripHtml(obj.optString("content").trim())
                    ))
                }
                return films
            }

            val root = JSONObject(json)
            // Builds the image base from the first non-empty of root "pathImage",
            // data.params.pathImage and data.APP_DOMAIN_CDN_IMAGE. A relative value is put under
            // the default image host, and an empty one becomes that host. A trailing slash is
            // always added, so "/img" ends as the default host plus "img/", and later joins can
            // append a path directly.
            val pathImage = root.optString("pathImage", "").ifEmpty { 
                root.optJSONObject("data")?.optJSONObject("params")?.optString("pathImage", "") ?: ""
            }.ifEmpty {
                root.optJSONObject("data")?.optString("APP_DOMAIN_CDN_IMAGE", "") ?: ""
            }.let { if (it.isNotEmpty() && !it.startsWith("http")) "https://phimimg.com/${it.removePrefix("/")}" else it }
            .ifEmpty { "https://phimimg.com/" }
            .let { if (it.endsWith("/")) it else "$it/" }
            
            val dataObj = root.optJSONObject("data")
            // The first array found in this fixed order is used as the item list. A response
            // holding both "items" and "result" is read from "items".
            val itemsArray = root.optJSONArray("items") ?: 
                             dataObj?.optJSONArray("items") ?: 
                             dataObj?.optJSONArray("list") ?:
                             dataObj?.optJSONArray("results") ?:
                             dataObj?.optJSONObject("movies")?.optJSONArray("data") ?:
                             root.optJSONArray("list") ?:
                             root.optJSONArray("data") ?:
                             root.optJSONArray("metas") ?: 
                             root.optJSONArray("result") ?: 
                             root.optJSONArray("results")
            
            // A JSON object with none of these arrays yields an empty list rather than an error.
            if (itemsArray == null) return films
            
            // isRoPhim is set by the sourceId, by a host name appearing anywhere in the body, or
            // by a root that has "result" without "items". It changes where images and the slug
            // come from below.
            val isRoPhim = sourceId == "rophim" || json.contains("rophimss.fm", ignoreCase = true) || (root.has("result") && !root.has("items"))

            for (i in 0 until itemsArray.length()) {
                val obj = itemsArray.getJSONObject(i)
                // Trailer entries are dropped from the list.
                if (obj.optString("status") == "trailer") continue
                
                var baseThumb = ""
                var basePoster = ""
                
                if (isRoPhim) {
                    val medias = obj.optJSONArray("medias")
                    if (medias != null && medias.length() > 0) {
                        // For isRoPhim items the first media entry's URL is the base thumbnail and
                        // the first entry typed "poster" is the base poster. With no such entry,
                        // basePoster stays "" and the key lookup below decides.
                        baseThumb = medias.getJSONObject(0).optString("url").trim()
                        for (m in 0 until medias.length()) {
                            val media = medias.getJSONObject(m)
                            if (media.optString("type") == "poster") {
                                basePoster = media.optString("url").trim()
                                break
                            }
                        }
                    }
                }
                
                // A usable base value wins on the first key tried; otherwise the first key with a
                // non-blank, non-"null" value is used. For example, with baseThumb "" and only
                // "poster" set, the thumbnail is the poster path. The final fallback is baseThumb
                // itself, which may be empty.
                val thumb = listOf("thumb_url", "thumbnail", "poster_url", "poster", "background").firstNotNullOfOrNull { key ->
                    baseThumb.takeIf { it.isNotEmpty() && it != "null" } ?: obj.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
                } ?: baseThumb
                // The poster uses a shorter key list and falls back to the chosen thumbnail, so an
                // item with only a thumbnail gets the same image twice.
                val poster = listOf("poster_url", "poster", "background").firstNotNullOfOrNull { key ->
                    basePoster.takeIf { it.isNotEmpty() && it != "null" } ?: obj.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
                } ?: thumb
                
                // isRoPhim items are addressed by "id"; other sources use "slug", falling back to
                // "id".
                val finalSlug = if (isRoPhim) obj.optString("id").trim() else obj.optString("slug").ifEmpty { obj.optString("id") }.trim()
                
                // Missing or non-numeric vote values count as 0.0, so only a positive score takes
                // part in the choice.
                val tmdbRating = obj.optJSONObject("tmdb")?.optString("vote_average")?.toDoubleOrNull() ?: 0.0
                val imdbRating = obj.optJSONObject("imdb")?.optString("vote_average")?.toDoubleOrNull() ?: 0.0
                // Rating priority is TMDB vote, then IMDb vote, then a positive "imdb_rating",
                // then "rating_star", else 0.0. For example, tmdb "0" with imdb "7.2" gives 7.2.
                val rating = if (tmdbRating > 0) tmdbRating else if (imdbRating > 0) imdbRating else (obj.optString("imdb_rating", "0").toDoubleOrNull() ?: 0.0).takeIf { it > 0 } ?: obj.optString("rating_star", "0").toDoubleOrNull() ?: 0.0
                
                // Build absolute image URLs
                val finalThumb = when {
                    // Values already starting with "http" are kept as absolute. Anything else that
                    // is non-empty is joined to pathImage, and an empty or "null" value gives "".
                    thumb.startsWith("http") -> thumb
                    thumb.isNotEmpty() && thumb != "null" -> {
                        val cleanThumb = thumb.removePrefix("/")
                        val firstPart = cleanThumb.substringBefore("/")
                        // When the relative path's first segment already appears in pathImage,
                        // pathImage is cut just before that segment so the segment is not
                        // repeated. For example, a base ending in "uploads/movies/" joined with
                        // "uploads/movies/a.jpg" gives the part of the base before "uploads", then
                        // the path once. The segment is matched whole, between slashes, so a host
                        // that merely contains its letters is not cut.
                        if (firstPart.isNotEmpty() && pathImage.contains("/$firstPart/")) {
                            pathImage.substringBefore("/$firstPart/") + "/" + cleanThumb
                        } else {
                            pathImage + cleanThumb
                        }
                    }
                    else -> ""
                }
                
                // The poster follows the same segment-overlap join as the thumbnail above.
                val finalPoster = when {
                    poster.startsWith("http") -> poster
                    poster.isNotEmpty() && poster != "null" -> {
                        val cleanPoster = poster.removePrefix("/")
                        val firstPart = cleanPoster.substringBefore("/")
                        if (firstPart.isNotEmpty() && pathImage.contains("/$firstPart/")) {
                            pathImage.substringBefore("/$firstPart/") + "/" + cleanPoster
                        } else {
                            pathImage + cleanPoster
                        }
                    }
                    else -> ""
                }
                
                // The description is taken from the first non-empty of "content2", "description"
                // and "content", then tags and entities are stripped.
                val description = (obj.optString("content2").ifEmpty { obj.optString("description").ifEmpty { obj.optString("content") } }).trim()
                val cleanDescription = stripHtml(description)
                
                films.add(
                    Film(
                        name = obj.optString("name").trim(),
                        slug = finalSlug,
                        thumbUrl = finalThumb,
                        posterUrl = finalPoster,
                        currentEpisode = (obj.optString("display_status").ifEmpty { obj.optString("current_episode").ifEmpty { obj.optString("episode_current") } }).trim(),
                        quality = obj.optString("quality").trim(),
                        language = (obj.optString("language").ifEmpty { obj.optString("lang") }).trim(),
                        description = cleanDescription,
                        totalEpisodes = obj.optInt("total_episodes"),
                        year = (obj.optString("publish_year").ifEmpty { obj.optString("year") }).trim(),
                        imdbRating = if (rating > 0) rating else obj.optString("imdbRating", "0").toDoubleOrNull().takeIf { it != null && it > 0 }
                    )
                )
            }
        } catch (e: Exception) {
        }
        return films
    }

    /**
     * Returns the film plus its episode groups, or null when parsing fails or no film can be
     * formed. currentFilm supplies the film for formats that carry only episodes.
     */
    fun parseFilmDetail(json: String, currentFilm: Film? = null): FilmDetail? {
        // Markup is recognized by the "motchill" marker or a "data-ophim-server" attribute and
        // goes to the episode-only markup parser.
        if (json.contains("<html") && (json.contains("motchill") || json.contains("data-ophim-server"))) {
            return parseMotChildEpisodes(json, currentFilm)
        }
        
        val isArray = json.trim().startsWith("[")
        // A top-level array is a flat list of episodes, grouped by their "server" value, with
        // "Vietsub" used when the key is absent.
        if (isArray) {
            try {
                val array = JSONArray(json)
                val groupsMap = mutableMapOf<String, MutableList<Episode>>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val serverName = obj.optString("server", "Vietsub").trim()
                    val id = obj.optString("id")
                    val rawName = obj.optString("name")
                    // Removes the episode word in either spelling and normalizes pure numbers, so
                    // "Tập 05" becomes "05" and then "5", while "Full" stays "Full".
                    val cleanName = rawName.replace("Tập", "", ignoreCase = true)
                        .replace("Tap", "", ignoreCase = true)
                        .trim()
                    val displayName = cleanName.toIntOrNull()?.toString() ?: cleanName

                    val episode = Episode(
                        name = displayName,
                        slug = obj.optString("slug", id),
                        embedUrl = "https://rophim-api.clubc.org/embed/$id",
                        m3u8Url = null
                    )
                    // getOrPut keeps servers in first-seen order and appends episodes to the
                    // matching group.
                    groupsMap.getOrPut(serverName) { mutableListOf() }.add(episode)
                }
                
                val episodeGroups = groupsMap.map { (name, eps) ->
                    EpisodeGroup(serverName = name, items = eps.sortedBy { it.name.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0 })
                }
                
                // The array carries no film data, so without currentFilm this yields null even
                // when episodes were parsed.
                return currentFilm?.let { FilmDetail(it, episodeGroups) }
            } catch (e: Exception) {
                // Any malformed element makes the whole array result null rather than a partial
                // one.
                return null
            }
        }

        try {
            val root = JSONObject(json)
            
            // Detail format wrapped in success/data
            if (root.optBoolean("success") && root.has("data")) {
                val data = root.getJSONObject("data")
                val movie = data.optJSONObject("movie")
                if (movie != null) {
                    val categories = movie.optJSONArray("category")?.let { 
                        val list = mutableListOf<String>()
                        for (i in 0 until it.length()) list.add(it.getJSONObject(i).optString("name"))
                        list.joinToString(", ")
                    } ?: ""
                    
                    val posterUrl = movie.optString("poster_url").trim()
                    // Here image values are stored as given, without a pathImage prefix, and the
                    // thumbnail falls back to the poster.
                    val thumbUrl = movie.optString("thumb_url").trim().takeIf { it.isNotEmpty() && it != "null" } ?: posterUrl
                    
                    val film = Film(
                        name = movie.optString("name").trim(),
                        slug = movie.optString("slug").trim(),
                        thumbUrl = thumbUrl,
                        posterUrl = posterUrl,
                        currentEpisode = (movie.optString("display_status").ifEmpty { movie.optString("episode_current") }).trim(),
                        quality = movie.optString("quality").trim(),
                        language = (movie.optString("language").ifEmpty { movie.optString("lang") }).trim(),
                        description = stripHtml(movie.optString("description").ifEmpty { movie.optString("content") }.trim()),
                        totalEpisodes = movie.optInt("episode_total"),
                        categories = categories,
                        year = movie.optString("year").trim()
                    )
                    
                    val episodeGroups = mutableListOf<EpisodeGroup>()
                    // Episodes are nested three deep: data.episodes entries, their "episodes"
                    // groups, and each group's "server_data" list.
                    data.optJSONArray("episodes")?.let { sourcesArray ->
                        for (i in 0 until sourcesArray.length()) {
                            val sourceObj = sourcesArray.getJSONObject(i)
                            sourceObj.optJSONArray("episodes")?.let { groupsArray ->
                                for (j in 0 until groupsArray.length()) {
                                    val groupObj = groupsArray.getJSONObject(j)
                                    val serverName = groupObj.optString("server_name").trim()
                                    groupObj.optJSONArray("server_data")?.let { epsArray ->
                                        val episodes = mutableListOf<Episode>()
                                        for (k in 0 until epsArray.length()) {
                                            val epObj = epsArray.getJSONObject(k)
                                            val m3u8 = epObj.optString("link_m3u8").trim()
                                            val embed = epObj.optString("link_embed").trim()
                                            // Only entries with an m3u8 link are kept, so a group
                                            // with only embed links is dropped entirely.
                                            if (m3u8.isNotEmpty()) {
                                                val rawName = epObj.optString("name").trim()
                                                val cleanName = rawName.replace("Tập", "", ignoreCase = true).replace("Tap", "", ignoreCase = true).trim()
                                                val displayName = cleanName.toIntOrNull()?.toString() ?: cleanName
                                                episodes.add(Episode(displayName, epObj.optString("slug").trim(), embed, m3u8))
                                            }
                                        }
                                        if (episodes.isNotEmpty()) {
                                            episodeGroups.add(EpisodeGroup(serverName, episodes))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return FilmDetail(film, episodeGroups)
                }
            }
            
            // The movie object is looked up as "movie", "meta" or data.item, and then the root
            // itself if it has a "name"; without any of these, currentFilm stands in.
            val movieObj = root.optJSONObject("movie") ?: root.optJSONObject("meta") ?: root.optJSONObject("data")?.optJSONObject("item") ?: if (root.has("name")) root else null
            // Returning here when both are absent is what keeps the currentFilm!! below from
            // throwing.
            if (movieObj == null && currentFilm == null) return null
            
            // Same base rule as the list parser, except that the data.APP_DOMAIN_CDN_IMAGE
            // fallback is not consulted.
            val pathImage = root.optString("pathImage", "").ifEmpty { 
                root.optJSONObject("data")?.optJSONObject("params")?.optString("pathImage", "") ?: ""
            }.let { if (it.isNotEmpty() && !it.startsWith("http")) "https://phimimg.com/${it.removePrefix("/")}" else it }
            .ifEmpty { "https://phimimg.com/" }
            .let { if (it.endsWith("/")) it else "$it/" }
            
            val film = if (movieObj != null) {
                val categoryArray = movieObj.optJSONArray("category")
                val countryArray = movieObj.optJSONArray("country")
                
                var format = ""
                // "category" can be an array of named objects, read as comma-joined categories and
                // countries plus "year". It can also be an object keyed "1" to "4", read as
                // format, categories, year and country; year and country take only the first list
                // name.
                val (finalCategory, finalCountry, finalYear) = if (categoryArray != null) {
                    val cats = mutableListOf<String>()
                    for (i in 0 until categoryArray.length()) cats.add(categoryArray.getJSONObject(i).optString("name"))
                    val countries = mutableListOf<String>()
                    if (countryArray != null) {
                        for (i in 0 until countryArray.length()) countries.add(countryArray.getJSONObject(i).optString("name"))
                    }
                    Triple(cats.joinToString(", "), countries.joinToString(", "), movieObj.optString("year"))
                } else {
                    val categoryObj = movieObj.optJSONObject("category")
                    if (categoryObj == null) {
                        Triple("", "", movieObj.optString("year"))
                    } else {
                        categoryObj.optJSONObject("1")?.optJSONArray("list")?.let { list ->
                            val types = mutableListOf<String>()
                            for (i in 0 until list.length()) types.add(list.getJSONObject(i).optString("name"))
                            format = types.joinToString(", ")
                        }
                        val cat = categoryObj.optJSONObject("2")?.optJSONArray("list")?.let { list ->
                            val cats = mutableListOf<String>()
                            for (i in 0 until list.length()) cats.add(list.getJSONObject(i).optString("name"))
                            cats.joinToString(", ")
                        } ?: ""
                        val year = categoryObj.optJSONObject("3")?.optJSONArray("list")?.optJSONObject(0)?.optString("name") ?: ""
                        val country = categoryObj.optJSONObject("4")?.optJSONArray("list")?.optJSONObject(0)?.optString("name") ?: ""
                        Triple(cat, country, year)
                    }
                }

                // Poster/thumb from the media list
                var baseThumb = ""
                var basePoster = ""
                movieObj.optJSONArray("medias")?.let { medias ->
                    if (medias.length() > 0) {
                        baseThumb = medias.getJSONObject(0).optString("url").trim()
                        for (i in 0 until medias.length()) {
                            val m = medias.getJSONObject(i)
                            if (m.optString("type") == "poster") {
                                basePoster = m.optString("url").trim()
                                break
                            }
                        }
                    }
                }
                
                // The thumbnail lookup here omits "thumbnail", unlike the list parser.
                val thumb = listOf("thumb_url", "poster_url", "poster", "background").firstNotNullOfOrNull { key ->
                    baseThumb.takeIf { it.isNotEmpty() && it != "null" } ?: movieObj.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
                } ?: baseThumb
                val poster = listOf("poster_url", "poster", "background").firstNotNullOfOrNull { key ->
                    basePoster.takeIf { it.isNotEmpty() && it != "null" } ?: movieObj.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
                } ?: thumb
                
                val description = (movieObj.optString("description").ifEmpty { movieObj.optString("content") }).trim()
                
                val tmdbRating = movieObj.optJSONObject("tmdb")?.optString("vote_average")?.toDoubleOrNull() ?: 0.0
                val imdbRating = movieObj.optJSONObject("imdb")?.optString("vote_average")?.toDoubleOrNull() ?: 0.0
                // Only TMDB and IMDb votes are considered here; null means neither was positive,
                // and the "imdbRating" string is tried when building the Film.
                val rating = if (tmdbRating > 0) tmdbRating else if (imdbRating > 0) imdbRating else null
                
                // Build absolute image URLs
                val finalThumb = when {
                    thumb.startsWith("http") -> thumb
                    thumb.isNotEmpty() && thumb != "null" -> {
                        val cleanThumb = thumb.removePrefix("/")
                        val firstPart = cleanThumb.substringBefore("/")
                        if (firstPart.isNotEmpty() && pathImage.contains("/$firstPart/")) {
                            pathImage.substringBefore("/$firstPart/") + "/" + cleanThumb
                        } else {
                            pathImage + cleanThumb
                        }
                    }
                    else -> ""
                }
                
                val finalPoster = when {
                    poster.startsWith("http") -> poster
                    poster.isNotEmpty() && poster != "null" -> {
                        val cleanPoster = poster.removePrefix("/")
                        val firstPart = cleanPoster.substringBefore("/")
                        if (firstPart.isNotEmpty() && pathImage.contains("/$firstPart/")) {
                            pathImage.substringBefore("/$firstPart/") + "/" + cleanPoster
                        } else {
                            pathImage + cleanPoster
                        }
                    }
                    else -> ""
                }

                Film(
                    name = movieObj.optString("name").trim(),
                    slug = (movieObj.optString("slug").ifEmpty { movieObj.optString("id") }).trim(),
                    thumbUrl = finalThumb,
                    posterUrl = finalPoster,
                    currentEpisode = (movieObj.optString("current_episode").ifEmpty { movieObj.optString("episode_current") }).trim(),
                    quality = movieObj.optString("quality").trim(),
                    language = (movieObj.optString("language").ifEmpty { movieObj.optString("lang") }).trim(),
                    description = stripHtml(description),
                    totalEpisodes = movieObj.optInt("total_episodes"),
                    time = movieObj.optString("time").trim(),
                    year = finalYear.trim(),
                    country = finalCountry.trim(),
                    categories = finalCategory.trim(),
                    format = format.trim(),
                    imdbRating = if (rating != null && rating > 0) rating else movieObj.optString("imdbRating", "0").toDoubleOrNull().takeIf { it != null && it > 0 }
                )
            } else {
                // Reached only when movieObj is null, and the earlier check guarantees currentFilm
                // is non-null then.
                currentFilm!!
            }
            
            // Episodes come from "servers" when that array exists; the fallback runs only when it
            // is absent. The let block evaluates to Unit, which is non-null, so an empty or
            // item-less "servers" array does not trigger the fallback.
            val episodeGroups = mutableListOf<EpisodeGroup>()
            
            // Handle 'servers' format
            root.optJSONArray("servers")?.let { serversArray ->
                for (i in 0 until serversArray.length()) {
                    val serverObj = serversArray.getJSONObject(i)
                    val serverName = serverObj.optString("name").trim()
                    val itemsArray = serverObj.optJSONArray("items")
                    val episodes = mutableListOf<Episode>()
                    itemsArray?.let { items ->
                        for (j in 0 until items.length()) {
                            val itemObj = items.getJSONObject(j)
                            val link = itemObj.optString("link").trim()
                            val type = itemObj.optString("type").trim()
                            
                            // Only items with a stream URL are kept
                            val m3u8 = when {
                                // A "m3u8" item uses its link directly. An "embed" item yields the
                                // "url=" query value up to the next "&", so "p?url=A&x=1" gives
                                // "A". Other types are discarded.
                                type == "m3u8" -> link
                                type == "embed" -> {
                                    // Some embeds have url= param
                                    if (link.contains("url=")) {
                                        link.substringAfter("url=").substringBefore("&")
                                    } else {
                                        null
                                    }
                                }
                                else -> null
                            }
                            
                            if (!m3u8.isNullOrEmpty()) {
                                val rawName = itemObj.optString("name").trim()
                                val cleanName = rawName.replace("Tập", "", ignoreCase = true).replace("Tap", "", ignoreCase = true).trim()
                                val displayName = cleanName.toIntOrNull()?.toString() ?: cleanName
                                // The original link is kept as the embed URL even when the stream
                                // URL was extracted from it.
                                episodes.add(Episode(displayName, itemObj.optString("slug").trim(), link, m3u8))
                            }
                        }
                    }
                    if (episodes.isNotEmpty()) {
                        // Deduplicate episodes by m3u8Url
                        val uniqueEpisodes = episodes.distinctBy { it.m3u8Url }
                        // Sorted by the digits in the name, then by name, so "10", "5" and "Full"
                        // come out as "Full", "5", "10".
                        episodeGroups.add(EpisodeGroup(serverName, uniqueEpisodes.sortedWith(compareBy<Episode> { it.name.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0 }.thenBy { it.name })))
                    }
                }
            } ?: run {
                // Fallback to the 'episodes' array format
                val episodesArray = root.optJSONArray("episodes") ?: movieObj?.optJSONArray("episodes")
                episodesArray?.let { episodesArray ->
                    for (i in 0 until episodesArray.length()) {
                        val groupObj = episodesArray.getJSONObject(i)
                        // Line breaks and runs of whitespace in server names collapse to single
                        // spaces.
                        val serverName = groupObj.optString("server_name").trim().replace("\n", " ").replace("\r", " ").replace(Regex("\\s+"), " ")
                        val dataArray = groupObj.optJSONArray("items") ?: groupObj.optJSONArray("server_data")
                        val episodes = mutableListOf<Episode>()
                        dataArray?.let { items ->
                            for (j in 0 until items.length()) {
                                val itemObj = items.getJSONObject(j)
                                val m3u8 = itemObj.optString("m3u8").ifEmpty { itemObj.optString("link_m3u8") }.trim()
                                val embed = itemObj.optString("embed").ifEmpty { itemObj.optString("link_embed") }.trim()
                                // When the body mentions a particular host and an item has only an
                                // embed link, the stream URL is derived by appending
                                // "/master.m3u8" to that embed link; otherwise a blank m3u8
                                // becomes null.
                                val finalM3u8 = if (m3u8.isEmpty() && json.contains("vsmov.com") && embed.isNotEmpty()) {
                                    "$embed/master.m3u8"
                                } else m3u8.takeIf { it.isNotEmpty() }
                                
                                val rawName = itemObj.optString("name").trim()
                                val cleanName = rawName.replace("Tập", "", ignoreCase = true).replace("Tap", "", ignoreCase = true).trim()
                                val displayName = cleanName.toIntOrNull()?.toString() ?: cleanName
                                // Unlike the "servers" format, episodes without a stream URL are
                                // kept here, with m3u8Url null.
                                episodes.add(Episode(displayName, itemObj.optString("slug").trim(), embed, finalM3u8))
                            }
                        }
                        if (episodes.isNotEmpty()) {
                            episodeGroups.add(EpisodeGroup(serverName, episodes.sortedWith(compareBy<Episode> { it.name.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0 }.thenBy { it.name })))
                        }
                    }
                }
            }
            
            return FilmDetail(film, episodeGroups)
        } catch (e: Exception) {
            // Failed to parse film detail
        }
        // Any exception in the object path yields null, including when the body is not a JSON
        // object.
        return null
    }

    /**
     * Reads episode servers from markup or plain JSON and returns null if there is no "servers"
     * array or no currentFilm, since no film fields are parsed here.
     */
    fun parseMotChildEpisodes(json: String, currentFilm: Film?): FilmDetail? {
        try {
            // A page carries the same object in its markup: it is read from the brace that opens
            // its "servers" on.
            val root = if (json.contains("<html")) {
                // The JSONTokener-based constructor stops after the matching closing brace, so the
                // markup after the object does not break parsing.
                JSONObject(JSONTokener(json.substring(json.lastIndexOf('{', json.indexOf("\"servers\"")))))
            } else JSONObject(json)
            val episodeGroups = mutableListOf<EpisodeGroup>()
            val serversArray = root.optJSONArray("servers") ?: return null
            
            for (i in 0 until serversArray.length()) {
                val serverObj = serversArray.getJSONObject(i)
                val serverName = serverObj.optString("name").trim()
                // Servers without an "items" array are skipped instead of ending the parse.
                val itemsArray = serverObj.optJSONArray("items") ?: continue
                
                // mutableMapOf keeps insertion order. Items with the same episode key are merged
                // into one Episode instead of listed twice.
                val episodesMap = mutableMapOf<String, Episode>()
                for (j in 0 until itemsArray.length()) {
                    val itemObj = itemsArray.getJSONObject(j)
                    val type = itemObj.optString("type").lowercase()
                    var link = itemObj.optString("link").trim()
                    val name = itemObj.optString("name").trim()
                    
                    if (name.isNotEmpty() && link.isNotEmpty()) {
                        // The key is the first run of digits in the name, so "Tập 12 Vietsub"
                        // becomes "12"; a name with no digits is its own key.
                        val epNumberStr = Regex("\\d+").find(name)?.value ?: name
                        val existing = episodesMap[epNumberStr]
                        
                        if (existing == null) {
                            episodesMap[epNumberStr] = Episode(
                                name = name,
                                slug = name,
                                embedUrl = link,
                                m3u8Url = if (type == "m3u8") link else null
                            )
                        } else {
                            // A later duplicate replaces the stream URL if it is "m3u8" or the
                            // embed URL if it is "embed"; any other type leaves the stored episode
                            // unchanged.
                            if (type == "m3u8") {
                                episodesMap[epNumberStr] = existing.copy(m3u8Url = link)
                            } else if (type == "embed") {
                                episodesMap[epNumberStr] = existing.copy(embedUrl = link)
                            }
                        }
                    }
                }
                
                if (episodesMap.isNotEmpty()) {
                    // Names without digits sort last here (Int.MAX_VALUE), unlike the other
                    // parsers, which put them first.
                    episodeGroups.add(EpisodeGroup(serverName, episodesMap.values.sortedWith(compareBy<Episode> { it.name.replace(Regex("[^0-9]"), "").toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it.name })))
                }
            }
            
            return currentFilm?.let { FilmDetail(it, episodeGroups) }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Extracts films from page markup by pattern, without a JSON parser; an exception simply stops
     * the scan and keeps what was found.
     */
    fun parseMotChildList(text: String): List<Film> {
        val films = mutableListOf<Film>()
        try {
            // Each match needs a "title", then an "href" starting with /phim/, then the nearest
            // following "src". DOTALL with the lazy .*? lets that gap span lines without running
            // past the next "src".
            val pattern = java.util.regex.Pattern.compile(
                "\"title\":\"([^\"]+)\",\"href\":\"(/phim/[^\"]+)\".*?\"src\":\"([^\"]+)\"",
                java.util.regex.Pattern.DOTALL
            )
            val matcher = pattern.matcher(text)
            while (matcher.find()) {
                val title = matcher.group(1) ?: ""
                val href = matcher.group(2) ?: ""
                var src = matcher.group(3) ?: ""
                
                // Relative image paths and every href are made absolute on the site's own origin.
                if (src.startsWith("/")) src = "https://motchillw.sh$src"
                val link = "https://motchillw.sh$href"
                
                // Positional arguments: the title, the full page link used as the slug, and the
                // image URL passed twice.
                films.add(Film(title, link, src, src))
            }
        } catch (e: Exception) {}
        // The same film linked several times on a page is kept once, at its first position.
        return films.distinctBy { it.slug }
    }
}
