package br.com.drabevan.player.auth

import android.content.Context
import android.net.Uri
import android.os.Build
import br.com.drabevan.player.m3u.LogicalContent
import br.com.drabevan.player.m3u.M3uEntry
import br.com.drabevan.player.m3u.M3uParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the LUMI account backend and of the IPTV providers behind the user's playlists. The
 * backend's address is "https://backend.example" unless the system property "lumi.backend" names
 * another one.
 */
class LumiApi(val context: Context) {
    val backend: String = System.getProperty("lumi.backend", "https://backend.example")

    companion object {
        private val catalogs = ConcurrentHashMap<String, List<LogicalContent>>()

        /** Keeps the last catalog loaded from each source for this process. */
        fun rememberCatalog(source: String, contents: List<LogicalContent>) { catalogs[source] = contents }

        fun rememberedCatalog(source: String): List<LogicalContent>? = catalogs[source]

        /** Runs the catalog cache writes, which outlive the screen that loaded the catalog. */
        val catalogCacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Runs the parallel Xtream downloads. */
        val networkDispatcher = Dispatchers.IO.limitedParallelism(6)
    }

    fun errorMessage(code: String): String = when (code) {
        "invalid_credentials" -> "E-mail ou senha incorretos."
        "email_taken" -> "Este e-mail já tem uma conta."
        "invalid_input" -> "Confira os dados informados."
        "unauthorized" -> "Sua sessão expirou. Entre novamente."
        "not_found" -> "Não encontrado."
        "invalid_pin" -> "PIN incorreto."
        "invalid_code" -> "Código inválido ou expirado."
        "purchase_not_verified" -> "A compra não foi confirmada pela Google Play."
        else -> "Não foi possível concluir agora. Tente novamente."
    }

    private fun device() = JSONObject().put("name", Build.MODEL ?: "Android").put("platform", "android")

    suspend fun signIn(email: String, password: String): LumiSession =
        post("/auth/login", JSONObject().put("email", email).put("password", password).put("device", device()))

    suspend fun signUp(name: String, email: String, password: String): LumiSession = post(
        "/auth/register",
        JSONObject().put("name", name).put("email", email).put("password", password).put("device", device()),
    )

    suspend fun google(idToken: String): LumiSession =
        post("/auth/google", JSONObject().put("idToken", idToken).put("device", device()))

    suspend fun account(token: String): AccountSummary {
        val json = request("/account", "GET", token)
        val devices = json.optJSONArray("devices") ?: JSONArray()
        return AccountSummary(
            plan = json.getString("plan"),
            deviceLimit = json.getInt("deviceLimit"),
            devices = (0 until devices.length()).map { i ->
                devices.getJSONObject(i).let { RemoteDevice(it.getString("id"), it.getString("name"), it.getString("platform")) }
            },
        )
    }

    suspend fun deleteDevice(token: String, deviceId: String) {
        request("/devices/${enc(deviceId)}", "DELETE", token)
    }

    suspend fun profiles(token: String): List<RemoteProfile> {
        val array = request("/profiles", "GET", token).optJSONArray("profiles") ?: JSONArray()
        return (0 until array.length()).map { i -> profileOf(array.getJSONObject(i)) }
    }

    suspend fun createProfile(token: String, name: String, isChild: Boolean): RemoteProfile =
        profileOf(request("/profiles", "POST", token, JSONObject().put("name", name).put("isChild", isChild)))

    private fun profileOf(json: JSONObject) = RemoteProfile(
        json.getString("id"), json.getString("name"), json.optBoolean("isChild"),
        json.optString("avatar", "sage"), json.optBoolean("hasPin"),
    )

    suspend fun deleteProfile(token: String, id: String) {
        request("/profiles/${enc(id)}", "DELETE", token)
    }

    suspend fun playlists(token: String): List<RemotePlaylist> {
        val array = request("/playlists", "GET", token).optJSONArray("playlists") ?: JSONArray()
        return (0 until array.length()).map { i ->
            array.getJSONObject(i).let {
                RemotePlaylist(
                    it.getString("id"), it.getString("name"), it.getString("url"),
                    it.text("expiresAt"),
                    it.optBoolean("protected"),
                )
            }
        }
    }

    suspend fun addPlaylist(token: String, name: String, url: String, adultPin: String) {
        request("/playlists", "POST", token, JSONObject().put("name", name).put("url", url).put("adultPin", adultPin))
    }

    /** A null adultPin keeps the protection as it is; a blank one removes it. */
    suspend fun updatePlaylist(token: String, id: String, name: String, url: String, adultPin: String?) {
        val body = JSONObject().put("name", name).put("url", url)
        if (adultPin != null) body.put("adultPin", adultPin)
        request("/playlists/${enc(id)}", "PUT", token, body)
    }

    suspend fun deletePlaylist(token: String, id: String) {
        request("/playlists/${enc(id)}", "DELETE", token)
    }

    /** Throws with the backend's message when the PIN is wrong. */
    suspend fun unlockPlaylist(token: String, id: String, pin: String) {
        request("/playlists/${enc(id)}/unlock", "POST", token, JSONObject().put("pin", pin))
    }

    suspend fun saveProgress(
        token: String, profileId: String, key: String, title: String,
        positionMs: Long, durationMs: Long, poster: String?,
    ) {
        request(
            "/profiles/${enc(profileId)}/progress", "PUT", token,
            JSONObject().put("contentKey", key).put("title", title).put("positionMs", positionMs)
                .put("durationMs", durationMs).put("posterUrl", poster),
        )
    }

    suspend fun historyFor(token: String, profileId: String): List<RemoteProgress> {
        val array = request("/profiles/${enc(profileId)}/progress", "GET", token).optJSONArray("progress") ?: JSONArray()
        return (0 until array.length()).map { i ->
            array.getJSONObject(i).let {
                RemoteProgress(
                    it.getString("contentKey"), it.optString("title"), it.optLong("positionMs"),
                    it.optLong("durationMs"), it.text("posterUrl"),
                )
            }
        }
    }

    /** Without a contentKey every progress of the profile is deleted. */
    suspend fun deleteProgress(token: String, profileId: String, contentKey: String? = null) {
        val query = contentKey?.let { "?contentKey=${enc(it)}" }.orEmpty()
        request("/profiles/${enc(profileId)}/progress$query", "DELETE", token)
    }

    suspend fun verifyGooglePlayPurchase(token: String, product: String, purchaseToken: String) {
        request("/billing/google-play", "POST", token, JSONObject().put("productId", product).put("purchaseToken", purchaseToken))
    }

    /** Asks the backend for a TV pairing code. */
    suspend fun pairCode(): String = request("/pair", "POST").getString("code")

    /** The session that a phone handed to this code, or null while nobody has claimed it. */
    suspend fun pairedSession(code: String): LumiSession? {
        val json = request("/pair/${enc(code)}", "GET")
        val session = json.optJSONObject("session") ?: return null
        val user = json.getJSONObject("user")
        return LumiSession(session.getString("token"), user.getString("displayName"),
            user.text("trialEndsAt"))
    }

    /** A signed-in phone hands its account to the TV that shows the code. */
    suspend fun claimPairCode(token: String, code: String) {
        request("/pair/${enc(code)}/claim", "POST", token, JSONObject())
    }

    suspend fun metadata(title: String, isSeries: Boolean): ContentInfo? = lookup("primary", title, isSeries)

    suspend fun publicMetadata(title: String, isSeries: Boolean): ContentInfo? = lookup("public", title, isSeries)

    private suspend fun lookup(source: String, title: String, isSeries: Boolean): ContentInfo? = runCatching {
        val token = SessionStore(context).load()?.token
        val json = request(
            "/metadata/$source?title=${enc(title)}&type=${if (isSeries) "series" else "movie"}", "GET", token,
        )
        val cast = json.optJSONArray("cast") ?: JSONArray()
        ContentInfo(
            plot = json.optString("plot"),
            backdrop = json.optString("backdrop").takeIf { it.startsWith("http") },
            genre = json.optString("genre"),
            year = json.optString("year"),
            rating = json.optString("rating"),
            cast = (0 until cast.length()).map { cast.getString(it) },
            director = json.optString("director"),
            poster = json.optString("poster").takeIf { it.startsWith("http") },
        )
    }.getOrNull()

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /** GETs a provider URL and returns its body; an error status throws. */
    suspend fun readApiText(url: String): String = withContext(Dispatchers.IO) {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "LUMI/1.0 Android")
        }
        try {
            if (c.responseCode !in 200..299) error("O servidor da lista respondeu ${c.responseCode}")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** Reads an Xtream category list into a map from category id to name. */
    suspend fun readCategories(
        url: String,
        from: Int = 0,
        to: Int = 100,
        label: String = "Categorias",
        onProgress: (Int, String) -> Unit,
    ): Map<String, String> {
        onProgress(from, label)
        val array = JSONArray(readApiText(url))
        val categories = HashMap<String, String>(array.length())
        for (i in 0 until array.length()) {
            val c = array.getJSONObject(i)
            categories[c.optString("category_id")] = c.optString("category_name")
        }
        onProgress(to, label)
        return categories
    }

    /** Reads an Xtream stream list; each stream goes to [onStream] as id, name, logo, category, extension and EPG id. */
    suspend fun readStreams(
        url: String,
        from: Int,
        to: Int,
        label: String,
        onProgress: (Int, String) -> Unit,
        onStream: (String, String, String?, String, String?, String?) -> Unit,
    ) = readArray(url, from, to, label, onProgress) {
        onStream(
            it.optString("stream_id"), it.optString("name"), it.text("stream_icon"),
            it.optString("category_id"), it.text("container_extension"), it.text("epg_channel_id"),
        )
    }

    /** Reads an Xtream series list; each series goes to [onSeries] as id, name, cover and category. */
    suspend fun readSeries(
        url: String,
        from: Int,
        to: Int,
        label: String,
        onProgress: (Int, String) -> Unit,
        onSeries: (String, String, String?, String) -> Unit,
    ) = readArray(url, from, to, label, onProgress) {
        onSeries(it.optString("series_id"), it.optString("name"), it.text("cover"), it.optString("category_id"))
    }

    private suspend fun readArray(
        url: String, from: Int, to: Int, label: String,
        onProgress: (Int, String) -> Unit, each: (JSONObject) -> Unit,
    ) {
        onProgress(from, label)
        val array = JSONArray(readApiText(url))
        val count = array.length()
        for (i in 0 until count) {
            each(array.getJSONObject(i))
            if (i % 500 == 0) onProgress(from + (to - from) * i / count, label)
        }
        onProgress(to, label)
    }

    /** A JSON string, or null where it is missing, blank or JSON null. */
    private fun JSONObject.text(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Entries of a playlist: an Xtream source (a URL with username and password) through its API,
     * any other URL as an M3U file.
     */
    suspend fun downloadPlaylistEntries(
        source: String,
        onProgress: (Int, String) -> Unit,
        forceRefresh: Boolean,
    ): List<M3uEntry> {
        val uri = Uri.parse(source)
        if (uri.getQueryParameter("username") != null && uri.getQueryParameter("password") != null) {
            return downloadXtreamEntries(source, onProgress)
        }
        onProgress(10, if (forceRefresh) "Baixando a lista novamente…" else "Baixando a lista…")
        val text = fetchPlaylist(source)
        return withContext(Dispatchers.Default) {
            M3uParser.parse(text.reader().buffered(), text.length.toLong()) { progress ->
                onProgress(18 + (progress * 50).toInt(), "Lendo canais, filmes e séries…")
            }
        }
    }
}

/** An Xtream player_api.php URL for one action, with the credentials already encoded. */
internal fun endpoint(root: String, encodedUser: String, encodedPass: String, action: String): String =
    "$root/player_api.php?username=$encodedUser&password=$encodedPass&action=$action"

/**
 * Stores [percent]'s share above 18 (0 to 50) in [target] and reports 18 plus the average share
 * of the live, movie and series downloads.
 */
internal fun combined(
    onProgress: (Int, String) -> Unit,
    live: AtomicInteger,
    vod: AtomicInteger,
    series: AtomicInteger,
    target: AtomicInteger,
    percent: Int,
    label: String,
) {
    target.set((percent - 18).coerceIn(0, 50))
    onProgress(18 + (live.get() + vod.get() + series.get()) / 3, label)
}
