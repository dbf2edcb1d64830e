/*
 * Turns a series marker URI into grouped episode content. It reads root, user, pass and id from
 * the query and calls player_api.php with action get_series_info. It then walks the returned
 * episodes object season by season, building one M3uEntry per episode through
 * M3uParser.fromFields. M3uParser.group folds the whole list into the LogicalContent result.
 */
package br.com.drabevan.player.auth

import android.net.Uri

import br.com.drabevan.player.m3u.LogicalContent
import br.com.drabevan.player.m3u.M3uEntry
import br.com.drabevan.player.m3u.M3uParser

import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

// Loads a series' episodes from the Xtream API described by the marker URI's query parameters.
internal fun fetchSeriesEpisodes(marker: String): List<LogicalContent> {
    val uri = Uri.parse(marker)
    // Every missing parameter throws IllegalStateException with the same message, so the error
    // does not say which one was absent.
    val root = uri.getQueryParameter("root") ?: error("Série inválida")
    val user = uri.getQueryParameter("user") ?: error("Série inválida")
    val pass = uri.getQueryParameter("pass") ?: error("Série inválida")
    val seriesId = uri.getQueryParameter("id") ?: error("Série inválida")
    val url = "$root/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_series_info&series_id=$seriesId"
    // The request blocks the calling thread, and any I/O or JSON error propagates to the caller.
    val json = JSONObject(URL(url).readText())
    val episodes = json.optJSONObject("episodes") ?: JSONObject()
    val all = mutableListOf<M3uEntry>()
    val keys = episodes.keys()
    while (keys.hasNext()) {
        val season = keys.next()
        val array = episodes.optJSONArray(season) ?: JSONArray()
        for (i in 0 until array.length()) {
            val e = array.getJSONObject(i)
            val episodeId = e.optString("id")
            // When the title key is missing, it falls back to the 1-based index within the season,
            // so the third item gets "Episódio 3" and, in season 1, the name "T1 • Episódio 3".
            val title = e.optString("title", "Episódio ${i + 1}")
            val ext = e.optString("container_extension", "mp4")
            // Credentials go into the stream path path-encoded, unlike the form-encoded API query.
            all += M3uParser.fromFields(
                name = "T$season • $title",
                url = "$root/series/${Uri.encode(user)}/${Uri.encode(pass)}/$episodeId.$ext",
                group = "Temporada $season",
                logo = null,
                tvgId = episodeId,
            )
        }
    }
    return M3uParser.group(all)
}
