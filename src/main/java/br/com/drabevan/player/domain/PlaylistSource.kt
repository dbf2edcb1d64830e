/*
 * A customer's playlist source; a reseller may manage it only if not suspended and
 * managedByResellerId equals its id.
 */
package br.com.drabevan.player.domain

import java.time.Instant

data class PlaylistSource(
    val id: String,
    val customerAccountId: String,
    val managedByResellerId: String?,
    val displayName: String,
    val encryptedUrl: String,
    val rightsAttestedAt: Instant,
    val rightsAttestedByAccountId: String,
    val enabled: Boolean = true,
)
