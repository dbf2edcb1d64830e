package br.com.drabevan.player.auth

import android.net.Uri
import br.com.drabevan.player.m3u.M3uEntry
import br.com.drabevan.player.m3u.M3uParser
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Canais ao vivo via LumiApi; URL monta o padrão Xtream
 *  /live/<user>/<pass>/<id>.m3u8. Progresso entre 18 e 68. */
internal suspend fun liveStreams(
    api: LumiApi,
    root: String,
    encodedUser: String,
    encodedPass: String,
    liveProgress: AtomicInteger,
    onProgress: (Int, String) -> Unit,
    vodProgress: AtomicInteger,
    seriesProgress: AtomicInteger,
    user: String,
    pass: String,
    liveCats: Map<String, String>,
): List<M3uEntry> {
    // Filled by the per-stream callback; stream category ids missing from liveCats land in the
    // "Outros" group.
    val items = ArrayList<M3uEntry>()
    // Stream URLs embed the path-encoded user and pass, while the endpoint uses the form-encoded
    // ones. Progress spans 18 to 68, with liveProgress as combined's fifth argument.
    api.readStreams(
        endpoint(root, encodedUser, encodedPass, "get_live_streams"),
        18, 68, "Canais ao vivo",
        { p, l -> combined(onProgress, liveProgress, vodProgress, seriesProgress, liveProgress, p, l) },
    ) { id, name, logo, cat, _, epgId ->
        items += M3uParser.fromFields(
            name = name,
            url = "$root/live/${Uri.encode(user)}/${Uri.encode(pass)}/$id.m3u8",
            group = "Canais • ${liveCats[cat] ?: "Outros"}",
            logo = logo,
            // usa o epg id quando houver; senão, o id do stream
            tvgId = epgId?.takeIf { it.isNotBlank() } ?: id,
        )
    }
    return items
}
