/*
 * Records a plan given to an account between startsAt and endsAt, with the granting account, a
 * reason and a free-text note.
 */
package br.com.drabevan.player.domain

import java.time.Instant

data class ComplimentaryGrant(
    val id: String,
    val accountId: String,
    val plan: Plan,
    val startsAt: Instant,
    val endsAt: Instant,
    val reason: GrantReason,
    val grantedByAccountId: String,
    val note: String
)
