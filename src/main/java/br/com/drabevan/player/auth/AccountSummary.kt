/*
 * Immutable value pairing an account's plan name and device limit with its list of RemoteDevice
 * entries.
 */
package br.com.drabevan.player.auth

data class AccountSummary(
    val plan: String,
    val deviceLimit: Int,
    val devices: List<RemoteDevice>,
)
