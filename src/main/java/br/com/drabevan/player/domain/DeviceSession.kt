/*
 * Holds one device session for an account; EntitlementPolicy counts it as active only while
 * revokedAt is null.
 */
package br.com.drabevan.player.domain

import java.time.Instant

data class DeviceSession(
    val id: String,
    val accountId: String,
    val displayName: String,
    val platform: String,
    val lastSeenAt: Instant,
    val revokedAt: Instant? = null,
)
