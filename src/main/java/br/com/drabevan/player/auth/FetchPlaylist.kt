/*
 * Downloads a playlist body as text over HTTP on the IO dispatcher, following redirects with fixed
 * timeouts and headers, and turns any failure into one IllegalStateException carrying a
 * user-facing message.
 */
package br.com.drabevan.player.auth

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Baixa o conteúdo bruto do M3U via HTTP. Roda em thread de IO. */
internal suspend fun fetchPlaylist(url: String): String = withContext(Dispatchers.IO) {
    try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "LUMI/1.0 Android")
            setRequestProperty("Accept", "*/*")
        }
        conn.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        // Every exception ends up here with its cause kept, including timeouts, a bad URL and an
        // HTTP error status raised by inputStream.
        throw IllegalStateException(
            "Não foi possível carregar a lista. Verifique a URL e se o fornecedor está disponível.",
            e,
        )
    }
}
