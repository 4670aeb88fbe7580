package online.meldafen.call

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A non-2xx answer of the server. */
internal class HttpStatusError(val code: Int) : IOException("HTTP $code")

internal fun isHttpScheme(protocol: String): Boolean =
  protocol.equals("http", ignoreCase = true) || protocol.equals("https", ignoreCase = true)

private fun sameOrigin(a: URL, b: URL) =
  a.protocol.equals(b.protocol, ignoreCase = true) && a.host.equals(b.host, ignoreCase = true) &&
    (if (a.port < 0) a.defaultPort else a.port) == (if (b.port < 0) b.defaultPort else b.port)

/**
 * Opens [url] and follows up to 5 redirects to http(s) URLs. [authHeader] (when not empty) is sent as
 * `Authorization` only to the origin of [url], never to another host a redirect leads to. Returns the
 * connection of the 2xx answer; other answers throw [HttpStatusError].
 */
internal fun openWithRedirects(url: URL, authHeader: String): HttpURLConnection {
  var current = url
  repeat(6) {
    val conn = current.openConnection() as HttpURLConnection
    conn.instanceFollowRedirects = false
    conn.connectTimeout = 30_000
    conn.readTimeout = 60_000
    if (authHeader.isNotEmpty() && sameOrigin(current, url)) conn.setRequestProperty("Authorization", authHeader)
    val code = conn.responseCode
    if (code in 200..299) return conn
    val location = conn.getHeaderField("Location")
    conn.disconnect()
    if (code !in 300..399 || location == null) throw HttpStatusError(code)
    current = URL(current, location)
    if (!isHttpScheme(current.protocol)) throw IOException("redirect to a ${current.protocol} URL")
  }
  throw IOException("too many redirects")
}

/** [s] with every URL replaced by `<url>`, so no link (and no token in it) reaches logs or JS. */
internal fun redactUrls(s: String): String = s.replace(Regex("[A-Za-z][A-Za-z0-9+.-]*://[^\\s\"'<>]+"), "<url>")
