package br.com.drabevan.player.auth

/**
 * Progress for one content key, with position and duration in milliseconds and an optional poster
 * URL.
 */
data class RemoteProgress(
    val contentKey: String,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val posterUrl: String?,
)
