/*
 * Fetches descriptive metadata for a stream URL from the server's player_api.php endpoint. A
 * "lumi-series" URI carries root, user, pass and id as query parameters. Any other URL is read as
 * a path whose segment "movie" is followed by user, password and stream id. The JSON reply is read
 * from its "info" object, or from the top level when that object is absent. Backdrop and cast
 * arrive in several shapes and are normalized. Any exception, from parsing, a missing parameter or
 * the network, yields a ContentInfo with empty fields instead.
 */
package br.com.drabevan.player.auth

import android.net.Uri
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadContentInfo(streamUrl: String): ContentInfo = runCatching {
    val uri = Uri.parse(streamUrl)
    val series = uri.scheme == "lumi-series"
    val root = if (series) uri.getQueryParameter("root")!!
        else "${uri.scheme}://${uri.encodedAuthority}"
    // For a path like /movie/u/p/123.mp4 this gives user u, password p and id 123.mp4, which the
    // VOD action trims to 123.
    val username = if (series) uri.getQueryParameter("user")!!
        else uri.pathSegments[uri.pathSegments.indexOf("movie") + 1]
    val password = if (series) uri.getQueryParameter("pass")!!
        else uri.pathSegments[uri.pathSegments.indexOf("movie") + 2]
    val streamId = if (series) uri.getQueryParameter("id")!!
        else uri.pathSegments[uri.pathSegments.indexOf("movie") + 3]
    val action = if (series) "get_series_info&series_id=$streamId"
        else "get_vod_info&vod_id=${streamId.substringBefore('.')}"
    val url = "$root/player_api.php?username=${
        URLEncoder.encode(username, "UTF-8")
    }&password=${URLEncoder.encode(password, "UTF-8")}&action=$action"
    // Network or JSON errors thrown here are caught by the outer runCatching and turned into the
    // empty default.
    val json = JSONObject(URL(url).readText())
    val info = json.optJSONObject("info") ?: json
    // backdrop_path may be a JSON array, a plain string, or a string holding a JSON array. The
    // first element is used in each case, and it is kept only if it starts with "http".
    val backdrop = when (val value = info.opt("backdrop_path")) {
        is JSONArray -> value.optString(0)
        is String -> value.trim().let { raw ->
            if (raw.startsWith("[")) runCatching { JSONArray(raw).optString(0) }.getOrNull() else raw
        }
        else -> null
    }?.takeIf { it.startsWith("http", ignoreCase = true) }
    val castNames = linkedSetOf<String>()
    val castPhotos = linkedMapOf<String, String>()
    // Accepts arrays of objects, arrays of plain values, JSON-array strings or comma-separated
    // strings. The linked set keeps names in first-seen order and drops duplicates.
    fun consume(value: Any?) {
        when (value) {
            is JSONArray -> for (i in 0 until value.length()) {
                val raw = value.opt(i)
                if (raw is JSONObject) {
                    val name = raw.optString("name", raw.optString("actor"))
                    if (name.isNotBlank()) {
                        castNames += name
                        val photo = raw.optString(
                            "profile_path",
                            raw.optString("image", raw.optString("photo"))
                        )
                        if (photo.isNotBlank()) castPhotos[name] = if (
                            photo.startsWith("http")
                        ) photo else "https://image.tmdb.org/t/p/w185$photo"
                    }
                } else raw?.toString()?.takeIf { it.isNotBlank() }?.let { castNames += it }
            }
            is String -> {
                val raw = value.trim()
                // A string that starts with "[" but is not valid JSON adds no names.
                if (raw.startsWith("[")) runCatching { consume(JSONArray(raw)) }
                else raw.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    .forEach { castNames += it }
            }
            else -> Unit
        }
    }
    // Sources inside "info" are read before top-level ones, so their names come first within the
    // 12 kept.
    consume(info.opt("cast"))
    consume(info.opt("actors"))
    consume(json.opt("cast"))
    consume(json.opt("actors"))
    // Only the first 12 names are kept. year keeps four characters, e.g. "2019-05-01" gives
    // "2019".
    ContentInfo(
        plot = info.optString("plot", info.optString("description")),
        backdrop = backdrop,
        genre = info.optString("genre"),
        year = info.optString("releaseDate", info.optString("release_date"))
            .take(4),
        rating = info.optString("rating"),
        trailer = info.optString("youtube_trailer"),
        cast = castNames.take(12),
        director = info.optString("director"),
        castPhotos = castPhotos,
        tmdbId = info.optString("tmdb_id", json.optString("tmdb_id")),
    )
}.getOrDefault(
    ContentInfo(
        plot = "",
        backdrop = null,
        genre = "",
        year = "",
        rating = "",
    )
)
