package br.com.drabevan.player.auth

/**
 * Playlist value; expiresAt defaults to null and protected to false when omitted.
 */
data class RemotePlaylist(val id: String, val name: String, val url: String, val expiresAt: String? = null, val `protected`: Boolean = false)
