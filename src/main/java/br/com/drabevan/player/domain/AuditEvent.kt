/*
 * Records one action by an actor account on a typed target, with optional reseller and customer
 * scope and the time it was created.
 */
package br.com.drabevan.player.domain

import java.time.Instant

data class AuditEvent(
    val id: String,
    val actorAccountId: String,
    val resellerId: String?,
    val customerAccountId: String?,
    val action: String,
    val targetType: String,
    val targetId: String,
    val createdAt: Instant
)
