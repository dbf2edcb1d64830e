/*
 * Loads the parsed catalog for a playlist source, preferring a serialized copy on disk unless
 * forceRefresh is set. The cache file is looked up first, and a successful read is registered with
 * LumiApi.rememberCatalog and returned at once. Otherwise the playlist is downloaded, grouped by
 * M3uParser, registered, and returned. A copy is then written to disk in the background.
 * onProgress receives a percentage and a message at each stage, ending at 100.
 */
package br.com.drabevan.player.auth

import android.util.Log
import br.com.drabevan.player.m3u.LogicalContent
import br.com.drabevan.player.m3u.M3uParser
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.launch

internal suspend fun LumiApi.loadCatalog(
    source: String,
    forceRefresh: Boolean,
    onProgress: (Int, String) -> Unit,
): List<LogicalContent> {
    // Cache file name is keyed by the SHA-256 hex digest of the playlist source.
    val key = MessageDigest.getInstance("SHA-256")
        .digest(source.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    // The name carries a fixed "v11" tag, so a file written under another tag is never read here.
    val cache = File(context.filesDir, "catalog-v11-$key.bin")
    if (!forceRefresh && cache.exists()) {
        // Any read or cast failure, such as a corrupt file, becomes null and falls through to a
        // fresh download instead of throwing.
        val restored = runCatching {
            onProgress(5, "Lendo catálogo otimizado…")
            @Suppress("UNCHECKED_CAST")
            cache.inputStream().buffered().use {
                ObjectInputStream(it).readObject() as List<LogicalContent>
            }
        }.getOrNull()
        if (restored != null) {
            LumiApi.rememberCatalog(source, restored)
            onProgress(100, "Catálogo pronto")
            return restored
        }
    }
    onProgress(3, "Conectando à sua lista…")
    val entries = downloadPlaylistEntries(source, onProgress, forceRefresh)
    if (entries.isEmpty()) error("A lista não retornou nenhum conteúdo compatível")
    // Grouping progress is scaled into 70–97, so a progress of 0.5 reports 70 + 13 = 83.
    val contents = M3uParser.group(entries) { progress ->
        onProgress(70 + (progress * 27).toInt(), "Agrupando qualidades, áudios e legendas…")
    }
    LumiApi.rememberCatalog(source, contents)
    onProgress(100, "Catálogo pronto")
    // The write runs on catalogCacheScope after the result is already available, so the caller is
    // not delayed by serialization and failures are only logged.
    LumiApi.catalogCacheScope.launch {
        runCatching {
            // Serialize into a temporary file, then swap it in place of the cache.
            val temporary = File(cache.parentFile, "${cache.name}.tmp")
            ObjectOutputStream(temporary.outputStream().buffered()).use { it.writeObject(contents) }
            if (cache.exists()) cache.delete()
            temporary.renameTo(cache)
        }.onFailure { Log.w("LumiCatalog", "Cache local será tentado novamente", it) }
    }
    return contents
}
