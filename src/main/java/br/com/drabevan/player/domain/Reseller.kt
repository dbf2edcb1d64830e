/*
 * Immutable reseller record; the credit balance is stored as a whole number of cents.
 */
package br.com.drabevan.player.domain

data class Reseller(
    val id: String,
    val ownerAccountId: String,
    val displayName: String,
    val creditBalanceCents: Int,
    val isSuspended: Boolean = false,
)
