/*
 * Looks up when a playlist account expires. The username and password are read from the source
 * URL's query, and the same scheme and host's player_api.php is queried through readApiText. The
 * user_info.exp_date field, read as epoch seconds, is returned as an ISO-8601 instant string. A
 * missing credential, a failed request or a reply that can't be parsed gives null.
 */
package br.com.drabevan.player.auth

import android.net.Uri
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun LumiApi.playlistExpiration(source: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val uri = Uri.parse(source)
        val username = uri.getQueryParameter("username") ?: return@runCatching null
        val password = uri.getQueryParameter("password") ?: return@runCatching null
        val base = "${uri.scheme}://${uri.encodedAuthority}"
        val api = "$base/player_api.php?" +
            "username=${URLEncoder.encode(username, "UTF-8")}&" +
            "password=${URLEncoder.encode(password, "UTF-8")}"
        val user = JSONObject(readApiText(api)).optJSONObject("user_info")
        // An exp_date that is zero, negative, absent or not numeric also gives null rather than an
        // instant.
        user?.optString("exp_date")?.toLongOrNull()?.takeIf { it > 0L }
            ?.let { Instant.ofEpochSecond(it).toString() }
    }.getOrNull()
}
