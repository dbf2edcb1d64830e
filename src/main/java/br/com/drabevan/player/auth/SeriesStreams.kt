package br.com.drabevan.player.auth

import android.net.Uri
import br.com.drabevan.player.m3u.M3uEntry
import br.com.drabevan.player.m3u.M3uParser
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Séries via LumiApi. URL usa o esquema lumi-series://. */
internal suspend fun seriesStreams(
    api: LumiApi,
    root: String,
    encodedUser: String,
    encodedPass: String,
    seriesProgress: AtomicInteger,
    onProgress: (Int, String) -> Unit,
    liveProgress: AtomicInteger,
    vodProgress: AtomicInteger,
    user: String,
    pass: String,
    seriesCats: Map<String, String>,
): List<M3uEntry> {
    val items = ArrayList<M3uEntry>()
    // The marker takes the raw user and pass because appendQueryParameter encodes them itself,
    // while the endpoint uses the pre-encoded pair.
    api.readSeries(
        endpoint(root, encodedUser, encodedPass, "get_series"),
        18, 68, "Séries",
        { p, l -> combined(onProgress, liveProgress, vodProgress, seriesProgress, seriesProgress, p, l) },
    ) { id, name, cover, cat ->
        val marker = Uri.Builder()
            .scheme("lumi-series")
            .authority("item")
            .appendQueryParameter("root", root)
            .appendQueryParameter("user", user)
            .appendQueryParameter("pass", pass)
            .appendQueryParameter("id", id)
            .build().toString()
        // An unknown category id falls back to the group Séries • Outras.
        items += M3uParser.fromFields(
            name = name,
            url = marker,
            group = "Séries • ${seriesCats[cat] ?: "Outras"}",
            logo = cover,
            tvgId = id,
        )
    }
    return items
}
