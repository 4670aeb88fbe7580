package online.meldafen.call

import org.gallarel.rustcomponents.sdk.Client

/**
 * Fetches [url] through [client]; returns "ok" when the body passes the versions check, otherwise "http".
 */
suspend fun netTickleOnce(client: Client, url: String): String {
    val bytes = client.getUrl(url)
    // A body failing the check yields "http"; fetch errors propagate uncaught.
    return if (MatrixRustNative.netVersionsBodyOk(bytes)) "ok" else "http"
}
