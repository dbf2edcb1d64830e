// Stand-in for an IPTV provider's Xtream panel, which this machine cannot reach: player_api.php
// (user_info and the category, stream, series and info actions), get.php (the same catalogue as an
// M3U playlist) and one plain .m3u file, all built from stubs/provider.json, and an empty .m3u file. Streams are
// not served: live HLS answers 405, any other stream 404.
package br.com.drabevan.player.stubs

import org.json.JSONArray
import org.json.JSONObject

class ProviderStub(port: Int = 0) : StubServer(port) {
    private val data = JSONObject(stubFile("provider.json").readText())

    private fun array(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun account(request: StubRequest) = array("accounts").firstOrNull {
        it.getString("username") == request.query["username"] && it.getString("password") == request.query["password"]
    }

    override fun handle(request: StubRequest): StubResponse = when (request.path) {
        "/player_api.php" -> playerApi(request)
        "/get.php" -> account(request)?.let { StubResponse(200, playlist(it), "audio/x-mpegurl") }
            ?: StubResponse(403, "", "text/plain")
        // The plain list carries the first account's credentials in its stream URLs.
        "/lista.m3u" -> StubResponse(200, playlist(array("accounts").first()), "audio/x-mpegurl")
        "/vazia.m3u" -> StubResponse(200, "#EXTM3U\n", "audio/x-mpegurl")
        // No media is served: this panel refuses HLS on live channels (405), and every other stream is missing.
        else -> StubResponse(if (request.path.startsWith("/live/") && request.path.endsWith(".m3u8")) 405 else 404, "", "text/plain")
    }

    private fun playerApi(request: StubRequest): StubResponse {
        // A real panel answers unknown credentials with auth 0 and nothing else.
        val account = account(request) ?: return StubResponse(200, """{"user_info":{"auth":0}}""")
        val withoutInfo = { items: List<JSONObject> ->
            JSONArray(items.map { item -> JSONObject(item.toString()).apply { remove("info"); remove("episodes") } })
        }
        val body: Any = when (request.query["action"]) {
            null -> JSONObject().put("user_info", JSONObject().put("auth", 1).put("username", account.getString("username"))
                .put("status", account.getString("status")).put("exp_date", account.getString("exp_date")))
            "get_live_categories" -> data.getJSONArray("live_categories")
            "get_vod_categories" -> data.getJSONArray("vod_categories")
            "get_series_categories" -> data.getJSONArray("series_categories")
            "get_live_streams" -> data.getJSONArray("live_streams")
            "get_vod_streams" -> withoutInfo(array("vod_streams"))
            "get_series" -> withoutInfo(array("series"))
            "get_vod_info" -> array("vod_streams").firstOrNull { it.getString("stream_id") == request.query["vod_id"] }
                ?.let { JSONObject().put("info", it.getJSONObject("info")).put("movie_data", withoutInfo(listOf(it)).get(0)) }
                ?: JSONArray()
            "get_series_info" -> array("series").firstOrNull { it.getString("series_id") == request.query["series_id"] }
                ?.let { JSONObject().put("info", it.getJSONObject("info")).put("episodes", it.getJSONObject("episodes")) }
                ?: JSONArray()
            else -> JSONArray()
        }
        return StubResponse(200, body.toString())
    }

    /** The catalogue as M3U text, with stream URLs on this server for the given account. */
    private fun playlist(account: JSONObject): String {
        val credentials = "${account.getString("username")}/${account.getString("password")}"
        fun categories(name: String) = array(name).associate { it.getString("category_id") to it.getString("category_name") }
        val live = categories("live_categories")
        val vod = categories("vod_categories")
        val series = categories("series_categories")
        return buildString {
            append("#EXTM3U\n")
            fun entry(name: String, logo: String, group: String, url: String) =
                append("#EXTINF:-1 tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"$group\",$name\n$url\n")
            array("live_streams").forEach {
                entry(it.getString("name"), it.optString("stream_icon"), "Canais | ${live[it.getString("category_id")]}",
                    "$address/live/$credentials/${it.getString("stream_id")}.ts")
            }
            array("vod_streams").forEach {
                entry(it.getString("name"), it.optString("stream_icon"), "Filmes | ${vod[it.getString("category_id")]}",
                    "$address/movie/$credentials/${it.getString("stream_id")}.${it.getString("container_extension")}")
            }
            array("series").forEach { show ->
                val episodes = show.getJSONObject("episodes")
                episodes.keys().forEach { season ->
                    val list = episodes.getJSONArray(season)
                    for (i in 0 until list.length()) {
                        val e = list.getJSONObject(i)
                        entry("${show.getString("name")} S${season.padStart(2, '0')}E${(i + 1).toString().padStart(2, '0')}",
                            show.optString("cover"), "Séries | ${series[show.getString("category_id")]}",
                            "$address/series/$credentials/${e.getString("id")}.${e.getString("container_extension")}")
                    }
                }
            }
        }
    }
}
