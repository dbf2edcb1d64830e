/*
 * Holds a session's token and display name, plus an optional trial-end string.
 */
package br.com.drabevan.player.auth

data class LumiSession(
    val token: String,
    val displayName: String,
    val trialEndsAt: String?,
)
