/*
 * Describes an account; unless given otherwise, it has no reseller, the free plan and no
 * entitlement end time.
 */
package br.com.drabevan.player.domain

import java.time.Instant

data class Account(
    val id: String,
    val email: String,
    val role: AccountRole,
    val resellerId: String? = null,
    val plan: Plan = Plan.FREE,
    val entitlementEndsAt: Instant? = null
)
