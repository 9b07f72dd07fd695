/*
 * Checks FilmApi's pure URL and header helpers against each entry of FilmApi.SOURCES. The
 * per-source URL builders cover the latest, search, detail, genre and country lists, and the host
 * rules pick a Referer, an Origin, and whether a stream URL counts as a film stream. Every
 * assertion calls a helper directly with fixed strings, so no request is made and no Android
 * runtime is needed. Sources are looked up by id through a map built once per test instance, so
 * each check names its source as it stands.
 */
package com.example.hongtv.network

import com.example.hongtv.network.FilmApi.FilmSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FilmApiTest {
    /**
     * associateBy keeps the last entry when two sources share an id, so every id in SOURCES is
     * expected to be unique.
     */
    private val source = FilmApi.SOURCES.associateBy { it.id }
    /**
     * getValue throws for an id missing from SOURCES, so a renamed source fails the test here
     * instead of passing null into a builder.
     */
    private fun of(id: String) = source.getValue(id)

    @Test
    fun urlBuildersFollowEachSourcesLayout() {
        // The expected list follows the order of SOURCES, so reordering the sources breaks this
        // check even when every URL is right. The motchild latest list is just its site root.
        assertEquals(listOf("https://phim.nguonc.com/api/films/phim-moi-cap-nhat", "https://phimapi.com/danh-sach/phim-moi-cap-nhat",
            "https://vsmov.com/api/danh-sach/phim-moi-cap-nhat", "https://movie1-api-worker.filmworker.example/films/phim-moi",
            "https://motchillw.sh/"), FilmApi.SOURCES.map { FilmApi.getFilmLatestUrl(it) })
        // A source whose id matches none of the known ones falls back to the first layout, joining
        // its own base with the same path.
        assertEquals("an unlisted id takes the Nguồn C layout", "https://x.example/api/films/phim-moi-cap-nhat",
            FilmApi.getFilmLatestUrl(FilmSource("X", "https://x.example", "other")))

        // Keywords are form-encoded. A space becomes a plus, a non-ASCII letter becomes its
        // percent-encoded UTF-8 bytes, and an ampersand becomes %26 so it cannot split the query.
        assertEquals("https://phimapi.com/v1/api/tim-kiem?keyword=phim+hay", FilmApi.getFilmSearchUrl(of("kkphim"), "phim hay"))
        // The tecede source searches on the nguonc host, so a source's search host need not be its
        // list host.
        assertEquals("https://phim.nguonc.com/api/films/search?keyword=bi%E1%BB%83n", FilmApi.getFilmSearchUrl(of("tecede"), "biển"))
        assertEquals("https://motchillw.sh/searchapi/search?q=a%26b", FilmApi.getFilmSearchUrl(of("motchild"), "a&b"))

        // Only the text after the first colon of an id is kept, so "a:b:c" yields "b:c". An id
        // with no colon passes through unchanged.
        assertEquals("https://phimapi.com/phim/ten-phim", FilmApi.getFilmDetailUrl(of("kkphim"), "kk:ten-phim"))
        assertEquals("https://phim.nguonc.com/api/film/b:c", FilmApi.getFilmDetailUrl(of("nguonc"), "a:b:c"))
        assertEquals("https://vsmov.com/api/phim/canh-dieu", FilmApi.getFilmDetailUrl(of("vsmov"), "canh-dieu"))
        // tecede reads details from its worker host, not from the host its search uses.
        assertEquals("https://movie1-api-worker.filmworker.example/movie-detail/t1", FilmApi.getFilmDetailUrl(of("tecede"), "t1"))
        // For motchild, a site-relative path is joined to the base, while a full URL is returned
        // unchanged.
        assertEquals("https://motchillw.sh/phim/x", FilmApi.getFilmDetailUrl(of("motchild"), "/phim/x"))
        assertEquals("https://m.example/phim/x", FilmApi.getFilmDetailUrl(of("motchild"), "https://m.example/phim/x"))

        // tecede and kkphim share one v1 genre and country path on the kkphim host; vsmov and
        // motchild keep their own prefixes.
        assertEquals("https://phimapi.com/v1/api/the-loai/hai", FilmApi.getFilmGenreUrl(of("tecede"), "hai"))
        assertEquals("https://vsmov.com/api/the-loai/hai", FilmApi.getFilmGenreUrl(of("vsmov"), "hai"))
        assertEquals("https://motchillw.sh/api/films/the-loai/hai", FilmApi.getFilmGenreUrl(of("motchild"), "hai"))
        assertEquals("https://phimapi.com/v1/api/quoc-gia/au-my", FilmApi.getFilmCountryUrl(of("kkphim"), "au-my"))
        assertEquals("https://phim.nguonc.com/api/films/quoc-gia/au-my", FilmApi.getFilmCountryUrl(of("nguonc"), "au-my"))
    }

    @Test
    fun referersOriginsAndFilmUrlsGoByHost() {
        val kk = "https://kkphim.vip/"
        // The stream host is checked before the page. A stream on the kkphim host gets the kkphim
        // referer even when the page is a motchild embed.
        assertEquals("phimapi wins over a MotChill page", kk, FilmApi.getRefererForSource("https://motchillw.sh/embed/1", "https://s.phimapi.com/a.m3u8"))
        assertEquals("https://vsmov.com/", FilmApi.getRefererForSource(null, "https://cdn.vsmov.com/a.m3u8"))
        // With an unknown stream host the page decides. An embed page is sent as is, while a film
        // page yields the kkphim referer for an .m3u8 and the motchild root for a .ts, so the file
        // extension matters.
        assertEquals("https://motchillw.sh/embed/1", FilmApi.getRefererForSource("https://motchillw.sh/embed/1", "https://cdn.example/a.ts"))
        assertEquals(kk, FilmApi.getRefererForSource("https://motchillw.sh/phim/x", "https://cdn.example/a.m3u8"))
        assertEquals("https://motchillw.sh/", FilmApi.getRefererForSource("https://motchillw.sh/phim/x", "https://cdn.example/a.ts"))
        // The streamc embed host maps to the nguonc referer.
        assertEquals("https://phim.nguonc.com/", FilmApi.getRefererForSource("https://embed.streamc.xyz/x", "https://embed.streamc.xyz/a.m3u8"))
        assertEquals("https://p.example/eyJoabc", FilmApi.getRefererForSource("https://p.example/eyJoabc", "https://sing.phimmoi.net/a.m3u8"))
        // An empty page with an unknown stream host falls back to the nguonc referer, whereas a
        // non-empty unknown page is kept as the referer.
        assertEquals("https://phim.nguonc.com/", FilmApi.getRefererForSource("", "https://cdn.example/a.m3u8"))
        assertEquals("https://m.example/", FilmApi.getRefererForSource("https://m.example/", "https://cdn.example/a.m3u8"))

        // Host matching ignores case, and unlike the referer the origin carries no trailing slash.
        assertEquals("https://kkphim.vip", FilmApi.getOriginForSource("https://vip.OPSTREAM11.com/a.m3u8"))
        assertEquals("https://motchillw.sh", FilmApi.getOriginForSource("https://motchillw.sh/embed/1"))
        assertEquals("https://phim.nguonc.com", FilmApi.getOriginForSource("https://embed.streamc.xyz/a"))
        // An unknown host gives null rather than an empty string.
        assertNull(FilmApi.getOriginForSource("https://cdn.example/a.m3u8"))

        // The label "film" alone is enough, as is a known film CDN host matched
        // case-insensitively. A sports label on its own host is not a film stream.
        assertTrue(FilmApi.isFilmSource("film", "https://cdn.example/a.m3u8"))
        assertTrue(FilmApi.isFilmSource(null, "https://s1.PHIM1280.tv/a.m3u8"))
        assertFalse(FilmApi.isFilmSource("Xoilac", "https://xoilac.example/live.m3u8"))
    }
}
