/*
 * Pure rules for picking an account's plan, admitting devices and checking whether a reseller
 * controls a source.
 */
package br.com.drabevan.player.domain

import java.time.Instant

object EntitlementPolicy {
    fun effectivePlan(
        account: Account,
        grants: List<ComplimentaryGrant>,
        now: Instant,
    ): Plan {
        // A grant counts only when it belongs to the account and now falls in [startsAt, endsAt);
        // the grant whose plan has the highest device limit wins, otherwise the account's own plan
        // applies.
        return grants
            .filter { it.accountId == account.id && now >= it.startsAt && now < it.endsAt }
            .maxByOrNull { it.plan.deviceLimit }
            ?.plan ?: account.plan
    }

    fun admitDevice(plan: Plan, activeDevices: List<DeviceSession>): DeviceAdmission {
        val active = activeDevices.filter { it.revokedAt == null }
        // On FREE's limit of 2, two unrevoked sessions already force a replacement, and those
        // sessions are returned to choose from.
        return if (active.size < plan.deviceLimit) {
            DeviceAdmission.Allowed
        } else {
            DeviceAdmission.ReplacementRequired(active)
        }
    }

    fun resellerMayManage(source: PlaylistSource, reseller: Reseller): Boolean =
        !reseller.isSuspended &&
            source.managedByResellerId == reseller.id
}
