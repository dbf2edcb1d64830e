package br.com.drabevan.player.auth

/**
 * Profile value; avatar defaults to "sage" and hasPin to false when omitted.
 */
data class RemoteProfile(val id: String, val name: String, val isChild: Boolean, val avatar: String = "sage", val hasPin: Boolean = false)
