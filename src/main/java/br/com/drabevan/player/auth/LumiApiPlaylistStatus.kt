/*
 * Classifies a playlist as "expired", "online", "blocked" or "offline". A stored expiresAt that is
 * already in the past returns "expired" with no network call. Otherwise the source URL's
 * credentials are sent to player_api.php and user_info.status is mapped to one of the four values.
 * Any exception during parsing or the request gives "offline".
 */
package br.com.drabevan.player.auth

import android.net.Uri
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun LumiApi.playlistStatus(expiresAt: String?, source: String): String = withContext(Dispatchers.IO) {
    if (expiresAt != null) {
        // An expiresAt that can't be parsed counts as not expired, so the remote check still runs.
        val expired = runCatching { Instant.parse(expiresAt).isBefore(Instant.now()) }
            .getOrDefault(false)
        if (expired) return@withContext "expired"
    }
    runCatching {
        val uri = Uri.parse(source)
        // Playlists without credentials cannot be checked and count as reachable.
        val username = uri.getQueryParameter("username") ?: return@runCatching "online"
        val password = uri.getQueryParameter("password") ?: return@runCatching "online"
        val base = "${uri.scheme}://${uri.encodedAuthority}"
        val api = "$base/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val user = JSONObject(readApiText(api)).optJSONObject("user_info")
        when (user?.optString("status")?.lowercase()) {
            "active" -> "online"
            "banned", "disabled" -> "blocked"
            "expired" -> "expired"
            else -> if (user == null) "blocked" else "online"
        }
    }.getOrDefault("offline")
}
