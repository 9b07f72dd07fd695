// Stand-in of the web for tests and the README's start: a local HTTP proxy that answers every
// request from files under stubs/web/<host>/<path>, so nothing leaves this machine. The JVM's proxy
// properties (set in surefire) send all of OkHttp's traffic here; HTTPS arrives as CONNECT and is
// answered over TLS with a certificate for the host, issued by the stand-in's own authority; only
// this JVM (tests and the start) trusts it, through the trust store ensureStarted points it at.
//
// Rules, the same for every host:
// - a path ending in "/" (or empty), or naming a folder, reads "<path>/index.html";
// - a query string reads "<path>@<query>" when that file exists (characters other than
//   letters, digits and . _ - = , & become "_"), else "<path>";
// - a POST reads "<path>@post" when that file exists, else the GET rules apply;
// - a path naming a day as eight digits (e.g. matches_20260115.json) that no file answers reads
//   the file with "yyyyMMdd" in the day's place (matches_yyyyMMdd.json), which serves every day;
// - a file "<file>.http" beside the chosen one (or alone) gives the status line and headers, e.g.
//   "HTTP/1.1 302 Found" and "Location: …", or "HTTP/1.1 403 Forbidden";
// - nothing found answers 404.
// Every request answered is kept in `requests` (method, host, path and query, headers), so tests
// can see what the app sent.
package com.example.hongtv.standin

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class WebStandIn(private val root: File, val port: Int) {
    private val contexts = ConcurrentHashMap<String, SSLContext>()

    /** A TLS context whose certificate names [host]. */
    private fun tls(host: String) = contexts.getOrPut(host) {
        val cert = HeldCertificate.Builder().commonName(host).addSubjectAlternativeName(host).signedBy(AUTHORITY).build()
        HandshakeCertificates.Builder().heldCertificate(cert, AUTHORITY.certificate).build().sslContext()
    }

    /** Starts serving on 127.0.0.1:[port]; false when the port is already taken (another stand-in). */
    fun start(): Boolean {
        val server = try {
            ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        } catch (e: BindException) {
            return false
        }
        Thread({ while (true) server.accept().let { s -> Thread({ serve(s) }, "web-stand-in").apply { isDaemon = true }.start() } },
            "web-stand-in-accept").apply { isDaemon = true }.start()
        return true
    }

    /**
     * Unlike a real HTTP/1.1 server, each connection carries one request and is then closed,
     * matching the Connection: close header that answer always sends.
     */
    private fun serve(socket: Socket) = socket.use {
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val (line, headers) = readHead(input) ?: return
            val (method, target) = line.split(" ").let { it[0] to it[1] }
            if (method == "CONNECT") {
                val host = target.substringBefore(":")
                socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                // TLS is served over the same socket the CONNECT arrived on, with a certificate
                // for the named host whatever port was asked for, and only one request is read
                // inside it.
                val ssl = tls(host).socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
                ssl.useClientMode = false
                ssl.use {
                    val tlsInput = BufferedInputStream(ssl.inputStream)
                    val (innerLine, innerHeaders) = readHead(tlsInput) ?: return
                    val parts = innerLine.split(" ")
                    answer(parts[0], host, parts[1], innerHeaders, tlsInput, ssl.outputStream)
                }
            } else {
                val rest = target.substringAfter("://")
                val host = rest.substringBefore("/").substringBefore("?").substringBefore(":")
                answer(method, host, rest.removePrefix(rest.substringBefore("/").substringBefore("?")), headers, input, socket.getOutputStream())
            }
        } catch (e: Exception) {
            // a client that hung up or refused the handshake: nothing to answer
        }
    }

    private fun answer(method: String, host: String, pathAndQuery: String, headers: Map<String, String>, input: InputStream, out: OutputStream) {
        // A request body is read only when Content-Length gives its size, and is then dropped; a
        // chunked body is not read.
        headers["content-length"]?.toIntOrNull()?.let { input.readNBytes(it) }
        requests += Request(method, host, pathAndQuery, headers)
        val file = resolve(method, host, pathAndQuery)
        val sidecar = file?.let { File(it.path + ".http") }?.takeIf { it.isFile }
        val body = file?.takeIf { it.isFile }?.readBytes() ?: ByteArray(0)
        val head = StringBuilder()
        if (sidecar != null) {
            // A sidecar's lines become the head as they stand, and Content-Length and Connection
            // are still appended after them, so a sidecar that names either header sends it twice.
            sidecar.readLines().filter { it.isNotBlank() }.forEach { head.append(it.trim()).append("\r\n") }
        } else if (file != null && file.isFile) {
            head.append("HTTP/1.1 200 OK\r\nContent-Type: ${contentType(file.name)}\r\n")
        } else {
            head.append("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n")
        }
        head.append("Content-Length: ${body.size}\r\nConnection: close\r\n\r\n")
        out.write(head.toString().toByteArray())
        out.write(body)
        out.flush()
    }

    /** The file a request reads by the rules above, or null. */
    fun resolve(method: String, host: String, pathAndQuery: String): File? {
        val path = pathAndQuery.substringBefore("?").ifEmpty { "/" }.let { if (it.endsWith("/")) it + "index.html" else it }
        val query = pathAndQuery.substringAfter("?", "")
        val raw = File(File(root, host.lowercase()), path.removePrefix("/"))
        val candidates = buildList {
            if (method == "POST") add(File(raw.path + "@post"))
            if (query.isNotEmpty()) add(File(raw.path + "@" + query.replace(Regex("[^A-Za-z0-9._=,&-]"), "_")))
            add(if (raw.isDirectory) File(raw, "index.html") else raw)
            add(File(File(root, host.lowercase()), path.replace(DAY, "yyyyMMdd").removePrefix("/")))
        }
        return candidates.firstOrNull { it.isFile || File(it.path + ".http").isFile }
    }

    private fun readHead(input: InputStream): Pair<String, Map<String, String>>? {
        val lines = mutableListOf<String>()
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return null
            if (b == '\n'.code) {
                val l = buf.toString(Charsets.ISO_8859_1).trimEnd('\r')
                buf.reset()
                if (l.isEmpty()) break
                lines += l
            } else buf.write(b)
        }
        if (lines.isEmpty()) return null
        // A header sent twice keeps only its last value, since associate keeps the last pair for a
        // repeated name.
        val headers = lines.drop(1).associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
        return lines[0] to headers
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.', "").substringBefore('@')) {
        "json" -> "application/json; charset=utf-8"
        "html" -> "text/html; charset=utf-8"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "ts" -> "video/mp2t"
        "apk" -> "application/vnd.android.package-archive"
        "js" -> "application/javascript; charset=utf-8"
        else -> "text/plain; charset=utf-8"
    }

    /** A request the stand-in answered; [headers] have lower-case names. */
    data class Request(val method: String, val host: String, val pathAndQuery: String, val headers: Map<String, String>)

    companion object {
        private val DAY = Regex("(?<!\\d)20\\d{6}(?!\\d)")

        /** Every request answered so far, oldest first. */
        val requests = java.util.concurrent.CopyOnWriteArrayList<Request>()

        /** The authority that issues the stand-in's certificates, new in each JVM. */
        private val AUTHORITY = HeldCertificate.Builder().commonName("web stand-in authority").certificateAuthority(0).build()

        /**
         * Starts the stand-in over stubs/web on the port the proxy properties name, once per JVM,
         * and makes this JVM's default trust store hold its authority alone.
         */
        fun ensureStarted() {
            val port = System.getProperty("https.proxyPort")?.toIntOrNull() ?: return
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("web-stand-in", AUTHORITY.certificate) }
                val file = File.createTempFile("web-stand-in", ".p12").apply { deleteOnExit() }
                file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
                System.setProperty("javax.net.ssl.trustStore", file.path)
            }
            WebStandIn(File(System.getProperty("hongtv.web", "stubs/web")), port).start()
        }
    }
}
