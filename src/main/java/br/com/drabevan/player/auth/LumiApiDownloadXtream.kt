/*
 * Downloads an Xtream-style catalog for the credentials in the source URL's query and turns it
 * into M3uEntry items. Live, movie and series category names are fetched in parallel first,
 * because the three stream reads that follow use them to label each entry's group. Playback URLs
 * are built from the base address and the path-encoded credentials. Progress flows through
 * onProgress, and 68 marks the end. All work runs in one coroutineScope, so any failure cancels
 * the sibling requests and is rethrown.
 */
package br.com.drabevan.player.auth

import android.net.Uri
import br.com.drabevan.player.m3u.M3uEntry
import br.com.drabevan.player.m3u.M3uParser
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun LumiApi.downloadXtreamEntries(
    source: String,
    onProgress: (Int, String) -> Unit,
): ArrayList<M3uEntry> = coroutineScope {
    val server = Uri.parse(source)
    // error throws IllegalStateException, so a missing credential aborts before any request is
    // made.
    val username = server.getQueryParameter("username") ?: error("Usuário ausente")
    val password = server.getQueryParameter("password") ?: error("Senha ausente")
    val encodedAuthority = server.encodedAuthority ?: error("Servidor inválido")
    val baseUrl = "${server.scheme}://$encodedAuthority"
    // The query string uses these form-encoded values (a space becomes "+"); stream paths use the
    // path-encoded ones (a slash becomes "%2F").
    val encodedUsername = URLEncoder.encode(username, "UTF-8")
    val encodedPassword = URLEncoder.encode(password, "UTF-8")
    val pathUsername = Uri.encode(username)
    val pathPassword = Uri.encode(password)

    fun endpoint(action: String): String =
        "$baseUrl/player_api.php?username=$encodedUsername&password=$encodedPassword&action=$action"

    // The three category reads run concurrently. Each maps its percent to 18 + percent/6, so 60
    // reports 28.
    val liveCategoriesJob = async(LumiApi.networkDispatcher) {
        readCategories(endpoint("get_live_categories")) { percent, label ->
            onProgress(18 + (percent / 6), label)
        }
    }
    val movieCategoriesJob = async(LumiApi.networkDispatcher) {
        readCategories(endpoint("get_vod_categories")) { percent, label ->
            onProgress(18 + (percent / 6), label)
        }
    }
    val seriesCategoriesJob = async(LumiApi.networkDispatcher) {
        readCategories(endpoint("get_series_categories")) { percent, label ->
            onProgress(18 + (percent / 6), label)
        }
    }
    // If one read fails, the scope cancels the others and this await rethrows.
    val liveCategories = liveCategoriesJob.await()
    val movieCategories = movieCategoriesJob.await()
    val seriesCategories = seriesCategoriesJob.await()
    onProgress(18, "Categorias organizadas")

    val liveProgress = AtomicInteger(0)
    val vodProgress = AtomicInteger(0)
    val seriesProgress = AtomicInteger(0)
    // Each job keeps its own share (0..50 above 18); the reported value is their average.
    fun updateProgress(target: AtomicInteger, percent: Int, label: String) {
        // Example: a percent of 43 stores a share of 25. Shares of 32, 50 and 50 report 18 + 132/3
        // = 62.
        target.set((percent - 18).coerceIn(0, 50))
        onProgress(18 + ((liveProgress.get() + vodProgress.get() + seriesProgress.get()) / 3), "Carregando canais, filmes e séries…")
    }

    val liveChannelsJob = async(LumiApi.networkDispatcher) {
        val items = ArrayList<M3uEntry>()
        // Live streams use the .ts path, and entries whose category id is unknown fall back to "AO
        // VIVO".
        readStreams(endpoint("get_live_streams"), 18, 50, "Canais", { percent, label -> updateProgress(liveProgress, percent, label) }) { id, name, logo, categoryId, _, _ ->
            items += M3uParser.fromFields(
                name = name,
                url = "$baseUrl/live/$pathUsername/$pathPassword/$id.ts",
                group = liveCategories[categoryId] ?: "AO VIVO",
                logo = logo,
                tvgId = id,
            )
        }
        items
    }

    val vodChannelsJob = async(LumiApi.networkDispatcher) {
        val items = ArrayList<M3uEntry>()
        readStreams(endpoint("get_vod_streams"), 18, 68, "Filmes", { percent, label -> updateProgress(vodProgress, percent, label) }) { id, name, logo, categoryId, extension, _ ->
            val streamUrl = "$baseUrl/movie/$pathUsername/$pathPassword/$id.${extension ?: "mp4"}"
            items += M3uParser.fromFields(
                name = name,
                url = streamUrl,
                group = "Filmes • ${movieCategories[categoryId] ?: "Outros"}",
                logo = logo,
                tvgId = id,
            )
        }
        items
    }

    val seriesChannelsJob = async(LumiApi.networkDispatcher) {
        // Series work receives the raw credentials and all three counters, so it feeds the same
        // averaged progress.
        seriesStreams(this@downloadXtreamEntries, baseUrl, encodedUsername, encodedPassword, seriesProgress, onProgress, liveProgress, vodProgress, username, password, seriesCategories)
    }

    val liveChannels = liveChannelsJob.await()
    val vodChannels = vodChannelsJob.await()
    val seriesChannels = seriesChannelsJob.await()
    onProgress(68, "Conteúdo recebido")
    // Presized to the combined count. The order is live, then movies, then series.
    ArrayList<M3uEntry>(liveChannels.size + vodChannels.size + seriesChannels.size).apply {
        addAll(liveChannels)
        addAll(vodChannels)
        addAll(seriesChannels)
    }
}
