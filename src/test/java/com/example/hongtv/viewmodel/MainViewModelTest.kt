/*
 * Checks two MainViewModel basics. Progress written by one instance must be read back by another,
 * and the shared OkHttp client must reject a self-signed certificate while keeping one cookie per
 * name for a host. The TLS check runs a small HTTPS server on a free loopback port in a daemon
 * thread. The cookie check calls the client's cookie jar directly, without any request.
 */
package com.example.hongtv.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.hongtv.waitUntil
import java.net.InetAddress
import java.net.Proxy
import javax.net.ssl.SSLHandshakeException
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedEpisodeProgressIsReadBackByANewViewModel() {
        // Writes 65 000 ms of a 1 200 000 ms episode from a view model that is then discarded.
        MainViewModel().updateEpisodeProgress(context, "film", "tap-1", "Vietsub", 65_000, 1_200_000)
        val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
        waitUntil(what = "progress saved") { prefs.contains("film_Vietsub_tap-1") }

        val fresh = MainViewModel()
        fresh.loadWatchedEpisodes(context)
        val progress = fresh.episodeProgress.value["film_Vietsub_tap-1"]!!
        assertEquals(65_000L, progress.position)
        // formatTime renders 65 s as minutes and seconds, giving 01:05.
        assertEquals("01:05", progress.formatTime())
    }

    @Test
    fun sharedClientRefusesAnUntrustedCertificateAndKeepsEachCookieOfAHost() {
        val client = MainViewModel().client
        // a server whose certificate is signed by itself, not by an authority the platform trusts
        val tls = HandshakeCertificates.Builder().heldCertificate(HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()).build()
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        val server = tls.sslContext().serverSocketFactory.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // The loop reads request headers up to the blank line and answers an empty 200.
        // runCatching swallows errors per connection, so the loop goes on after the failed
        // handshake. It runs as a daemon so it does not keep the JVM alive.
        Thread {
            while (true) runCatching { server.accept().use { s ->
                val head = s.getInputStream().bufferedReader()
                while (head.readLine().orEmpty().isNotEmpty()) Unit
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
            } }
        }.apply { isDaemon = true }.start()
        // Proxy.NO_PROXY keeps a system proxy from handling the localhost call and changing the
        // failure.
        val direct = client.newBuilder().proxy(Proxy.NO_PROXY).build()
        assertThrows(SSLHandshakeException::class.java) {
            direct.newCall(Request.Builder().url("https://localhost:${server.localPort}/").build()).execute().close()
        }

        val url = "https://site.example/".toHttpUrl()
        fun save(vararg cookies: String) = client.cookieJar.saveFromResponse(url, cookies.map { Cookie.parse(url, it)!! })
        fun sent() = client.cookieJar.loadForRequest(url).map { "${it.name}=${it.value}" }.sorted()
        save("session=1")
        save("pref=2")
        assertEquals(listOf("pref=2", "session=1"), sent())
        // A new value for the same name replaces the old one, and the other name is kept.
        save("session=3")
        assertEquals(listOf("pref=2", "session=3"), sent())
    }
}
