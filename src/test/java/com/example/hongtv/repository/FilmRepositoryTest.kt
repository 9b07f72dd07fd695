/*
 * Drives FilmRepository's parsers with inline bodies in each shape the film sources return.
 * parseFilmList turns an items object, a bare array, a result object or motchild page text into
 * Film values, and never throws on a body it cannot read. parseFilmDetail turns a detail body into
 * a FilmDetail of server groups and episodes, using a given Film when the body carries none. The
 * tests pin how missing or "null" image strings, relative image paths, HTML descriptions,
 * duplicate episodes and episode order are handled.
 */
package com.example.hongtv.repository

import com.example.hongtv.model.Film
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilmRepositoryTest {
    private val repo = FilmRepository()
    /**
     * Fallback film passed to parseFilmDetail when a body has no movie of its own.
     */
    private val film = Film("Phim", "phim", "https://img/t.jpg", "https://img/p.jpg")

    @Test
    fun listShapes() {
        // In the first item, the name is trimmed and the zero TMDB vote yields to the IMDb 7.5.
        // Tags are stripped and entities decoded in the description, and the one thumb fills both
        // image fields. The second item is dropped for its trailer status.
        val items = repo.parseFilmList("""{"items":[
            {"name":" A ","slug":"a","thumb_url":"https://i/a.jpg","tmdb":{"vote_average":"0"},"imdb":{"vote_average":"7.5"},
             "content2":"","description":"<b>x</b> &amp; y","current_episode":"Tập 3","publish_year":"2024","total_episodes":9},
            {"name":"T","slug":"t","status":"trailer"},
            {"name":"B","id":"b-id","thumb_url":"null","poster_url":"https://i/b.jpg","rating_star":"4.5"}]}""")
        // When an item has no slug, its id is used instead.
        assertEquals(listOf("a", "b-id"), items.map { it.slug })
        assertEquals(Film("A", "a", "https://i/a.jpg", "https://i/a.jpg", currentEpisode = "Tập 3", quality = "", language = "",
            description = "x & y", totalEpisodes = 9, year = "2024", imdbRating = 7.5), items[0])
        // A literal "null" thumb counts as missing, so the poster fills the thumb, and rating_star
        // 4.5 lands in imdbRating.
        assertEquals("https://i/b.jpg" to 4.5, items[1].thumbUrl to items[1].imdbRating)

        // In a bare array, path wins over id for the slug, title becomes the name, and image is
        // preferred to thumb, skipping empty or "null" values.
        val array = repo.parseFilmList("""[{"id":"7","title":"C","image":"https://i/c.jpg","thumb":"null","content":"<p>c</p>"},
            {"id":"8","path":"d-path","title":"D","image":"","thumb":"https://i/d.jpg"}]""")
        assertEquals(listOf("7" to "https://i/c.jpg", "d-path" to "https://i/d.jpg"), array.map { it.slug to it.thumbUrl })
        // Here too the HTML tags are stripped from content.
        assertEquals("c", array[0].description)

        // a body with "result" and no "items" is read as RoPhim: slug from id, images from medias
        val roPhim = repo.parseFilmList("""{"result":[{"id":"r1","slug":"ignored","name":"R",
            "medias":[{"type":"backdrop","url":"https://i/bd.jpg"},{"type":"poster","url":"https://i/po.jpg"}]}]}""")
        // The backdrop medium goes to thumbUrl and the poster medium to posterUrl.
        assertEquals(listOf("r1", "https://i/bd.jpg", "https://i/po.jpg"), roPhim.single().let { listOf(it.slug, it.thumbUrl, it.posterUrl) })

        // A detail-shaped body with no list, and text that is not JSON at all, both yield an empty
        // list rather than an exception.
        assertTrue(repo.parseFilmList("""{"status":true,"data":{"item":{}}}""").isEmpty())
        assertTrue(repo.parseFilmList("not json").isEmpty())
        // With the motchild id the body is scanned as text, not parsed as JSON. Each title, href
        // and src run becomes a film whose paths are joined to the site root. A second run with
        // the same href is dropped, keeping the first image.
        val motChill = repo.parseFilmList(""""title":"M","href":"/phim/m","x":1,"src":"/i/m.jpg" "title":"M","href":"/phim/m","src":"/i/m2.jpg"""", "motchild")
        assertEquals(listOf(Film("M", "https://motchillw.sh/phim/m", "https://motchillw.sh/i/m.jpg", "https://motchillw.sh/i/m.jpg")), motChill)
    }

    @Test
    fun imagePathJoining() {
        fun thumbs(root: String) = repo.parseFilmList(root).map { it.thumbUrl to it.posterUrl }
        val item = """{"slug":"a","thumb_url":"a-t.jpg","poster_url":"/uploads/movies/a-p.jpg"}"""
        // A bare thumb file name is put under the pathImage folder, while a poster already
        // starting with that folder is joined to the host alone, so the folder is not doubled.
        assertEquals(listOf("https://phimimg.com/uploads/movies/a-t.jpg" to "https://phimimg.com/uploads/movies/a-p.jpg"),
            thumbs("""{"pathImage":"/uploads/movies","items":[$item]}"""))
        // pathImage may also sit under data.params as a full URL ending in a slash; that slash
        // does not produce a double slash.
        assertEquals(listOf("https://cdn.x/uploads/movies/a-t.jpg" to "https://cdn.x/uploads/movies/a-p.jpg"),
            thumbs("""{"data":{"params":{"pathImage":"https://cdn.x/uploads/movies/"},"items":[$item]}}"""))
        // APP_DOMAIN_CDN_IMAGE acts as the host for list items, and with no poster the thumb fills
        // both fields.
        assertEquals(listOf("https://phimimg.com/upload/vod/b.jpg" to "https://phimimg.com/upload/vod/b.jpg"),
            thumbs("""{"data":{"APP_DOMAIN_CDN_IMAGE":"https://phimimg.com","items":[{"slug":"b","thumb_url":"upload/vod/b.jpg"}]}}"""))
        // With no base given, the default image host is used and a "null" poster copies the thumb.
        assertEquals(listOf("https://phimimg.com/c.jpg" to "https://phimimg.com/c.jpg"),
            thumbs("""{"items":[{"slug":"c","thumb_url":"c.jpg","poster_url":"null"}]}"""))
        // The img segment is kept even though the host name contains those letters, since no
        // pathImage folder is given.
        assertEquals("a segment the host merely contains", listOf("https://phimimg.com/img/f.jpg" to "https://phimimg.com/img/f.jpg"),
            thumbs("""{"items":[{"slug":"f","thumb_url":"img/f.jpg"}]}"""))
        // In a detail, a poster medium overrides the thumb_url joined from pathImage, for both
        // fields.
        val detail = repo.parseFilmDetail("""{"pathImage":"img","movie":{"name":"D","slug":"d","thumb_url":"img/d.jpg",
            "medias":[{"type":"poster","url":"https://i/d.jpg"}]}}""")!!
        assertEquals("https://i/d.jpg" to "https://i/d.jpg", detail.film.thumbUrl to detail.film.posterUrl)
        // The item found under data is still read as the movie.
        assertEquals("the detail has no APP_DOMAIN_CDN_IMAGE base", "https://phimimg.com/e.jpg", repo.parseFilmDetail(
            """{"data":{"APP_DOMAIN_CDN_IMAGE":"https://cdn.y","item":{"name":"E","slug":"e","thumb_url":"e.jpg"}}}""")!!.film.thumbUrl)
    }

    @Test
    fun detailShapes() {
        // Categories join with a comma and a space, episode_total becomes totalEpisodes, and the
        // "null" thumb yields to the poster.
        val wrapped = repo.parseFilmDetail("""{"success":true,"data":{"movie":{"name":"W","slug":"w","poster_url":"https://i/w.jpg",
            "thumb_url":"null","episode_total":2,"category":[{"name":"Hài"},{"name":"Gia Đình"}]},
            "episodes":[{"episodes":[{"server_name":"S1","server_data":[{"name":"Tập 01","slug":"t1","link_m3u8":"https://s/1.m3u8"},
            {"name":"Tập 02","slug":"t2","link_embed":"https://e/2"}]}]}]}}""")!!
        assertEquals(listOf("https://i/w.jpg", "Hài, Gia Đình", "2"), with(wrapped.film) { listOf(thumbUrl, categories, "$totalEpisodes") })
        // "Tập 01" reads "1" once the word and the leading zero are stripped. The second episode,
        // which has only an embed link, is not listed.
        assertEquals(listOf("S1:1"), wrapped.episodes.map { g -> g.serverName + ":" + g.items.joinToString { it.name } })

        val servers = repo.parseFilmDetail("""{"servers":[{"name":"A","items":[
            {"name":"1","type":"embed","link":"https://e/p?url=https://s/1.m3u8&t=1"},
            {"name":"1 HD","type":"m3u8","link":"https://s/1.m3u8"},
            {"name":"2","type":"embed","link":"https://e/2"}]},{"name":"B","items":[]}]}""", film)!!
        // With no movie in the body, the passed film comes back as is.
        assertEquals(film, servers.film)
        // Entries with the same number merge into one item that holds the embed link and the m3u8
        // of the "1 HD" entry. The embed-only "2" and the empty server B are not kept.
        assertEquals("https://e/p?url=https://s/1.m3u8&t=1" to "https://s/1.m3u8", servers.episodes.single().items.single().let { it.embedUrl to it.m3u8Url })

        val vsmov = """{"movie":{"name":"V","slug":"v"},"episodes":[{"server_name":"#V\n (Vietsub)","items":[{"name":"1","embed":"https://player.vsmov.com/e/1"}]}]}"""
        // For a vsmov player embed, the m3u8 URL is derived by appending master.m3u8 to the embed
        // path.
        assertEquals("https://player.vsmov.com/e/1/master.m3u8", repo.parseFilmDetail(vsmov)!!.episodes.single().items.single().m3u8Url)
        val other = repo.parseFilmDetail(vsmov.replace("vsmov.com", "p.example"))!!
        // On any other embed host no m3u8 is derived. The newline and spaces in the server name
        // collapse to one space.
        assertEquals("#V (Vietsub)" to null, other.episodes.single().let { it.serverName to it.items.single().m3u8Url })

        val array = """[{"id":"e1","name":"Tập 1"},{"id":"e2","name":"Tập 1","server":"Thuyết Minh"}]"""
        // A bare episode array carries no film, so without a fallback the detail is null.
        assertNull(repo.parseFilmDetail(array))
        // Items are grouped by their server field, and an item without one goes under Vietsub. The
        // embed URL is built from the episode id.
        assertEquals(listOf("Vietsub", "Thuyết Minh"), repo.parseFilmDetail(array, film)!!.episodes.map { it.serverName })
        assertEquals("https://rophim-api.clubc.org/embed/e1", repo.parseFilmDetail(array, film)!!.episodes[0].items[0].embedUrl)
        // An error body gives null without a fallback, and the fallback film with one.
        assertNull(repo.parseFilmDetail("""{"status":"error"}"""))
        assertEquals(film, repo.parseFilmDetail("""{"status":"error"}""", film)!!.film)
    }

    @Test
    fun episodeOrder() {
        fun names(json: String) = repo.parseFilmDetail(json, film)!!.episodes.single().items.map { it.name }
        // The same four items, in scrambled order, are reused in all three body shapes below.
        val items = listOf("Tập 10", "Full", "Tập 2", "Tập 1")
            .joinToString(",") { """{"name":"$it","server":"A","type":"m3u8","link":"https://s/$it.m3u8"}""" }
        // "Full" sorts first, then the numbers in numeric order, so 10 follows 2 instead of
        // preceding it as text order would.
        assertEquals(listOf("Full", "1", "2", "10"), names("""{"servers":[{"name":"A","items":[$items]}]}"""))
        assertEquals(listOf("Full", "1", "2", "10"), names("""{"episodes":[{"server_name":"A","items":[$items]}]}"""))
        assertEquals(listOf("Full", "1", "2", "10"), names("[$items]"))

        // parseMotChildEpisodes also merges by episode number: "3 (HD)" joins "Tập 3" and gives it
        // both links. It keeps the "Tập" prefix and sorts Full last, and Full has only its embed
        // link.
        val motChill = repo.parseMotChildEpisodes("""{"servers":[{"name":"M","items":[
            {"name":"Full","type":"embed","link":"https://e/full"},{"name":"Tập 3","type":"embed","link":"https://e/3"},
            {"name":"3 (HD)","type":"m3u8","link":"https://s/3.m3u8"},{"name":"Tập 2","type":"m3u8","link":"https://s/2.m3u8"}]}]}""", film)!!
        assertEquals(listOf("Tập 2" to "https://s/2.m3u8", "Tập 3" to "https://s/3.m3u8", "Full" to null),
            motChill.episodes.single().items.map { it.name to it.m3u8Url })
        assertEquals("https://e/3", motChill.episodes.single().items[1].embedUrl)
    }
}
