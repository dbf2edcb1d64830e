/*
 * Unit-tests EntitlementPolicy and ChildSafetyPolicy on plain domain objects, with no Android
 * runtime. grant and device build fixtures from the fixed instant t0: a grant runs from t0 for a
 * whole number of days, and a revoked device gets t0 as its revocation time.
 */
package br.com.drabevan.player.domain

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    private val account = Account("a1", "a@x", AccountRole.CUSTOMER)
    private val t0 = Instant.parse("2026-01-01T00:00:00Z")
    /**
     * The end is days × 86 400 s after t0, so a 1-day grant ends at t0 + 86 400 s.
     */
    private fun grant(id: String, plan: Plan, days: Long, accountId: String = "a1") =
        ComplimentaryGrant(id, accountId, plan, t0, t0.plusSeconds(days * 86_400), GrantReason.SUPPORT, "admin", "")
    private fun device(id: String, revoked: Boolean = false) =
        DeviceSession(id, "a1", id, "android", t0, if (revoked) t0 else null)

    @Test fun effectivePlanHonoursTheGrantWindow() {
        val grants = listOf(grant("g", Plan.PRO, 1))
        assertEquals(Plan.PRO, EntitlementPolicy.effectivePlan(account, grants, t0))
        // At that end instant the grant no longer applies, so the end is exclusive; one second
        // before t0 also falls outside.
        assertEquals(Plan.FREE, EntitlementPolicy.effectivePlan(account, grants, t0.plusSeconds(86_400)))
        assertEquals(Plan.FREE, EntitlementPolicy.effectivePlan(account, grants, t0.minusSeconds(1)))
    }

    @Test fun overlappingGrantsGiveTheLargestLimitAndOtherAccountsAreIgnored() {
        val grants = listOf(grant("f", Plan.FREE, 5), grant("p", Plan.PRO, 5))
        // With FREE and PRO grants overlapping, PRO wins, and a grant for account a2 does not
        // count for a1.
        assertEquals(Plan.PRO, EntitlementPolicy.effectivePlan(account, grants, t0.plusSeconds(60)))
        assertEquals(Plan.FREE, EntitlementPolicy.effectivePlan(account, listOf(grant("o", Plan.PRO, 5, "a2")), t0))
    }

    @Test fun admitDeviceCountsOnlyActiveSessions() {
        // The revoked session is not counted, so one active device stays under the FREE limit.
        assertEquals(DeviceAdmission.Allowed, EntitlementPolicy.admitDevice(Plan.FREE, listOf(device("1"), device("2", revoked = true))))
        val full = listOf(device("1"), device("2"), device("3", revoked = true))
        // Two active sessions fill FREE; the replacement list holds just those two and leaves out
        // the revoked one.
        assertEquals(DeviceAdmission.ReplacementRequired(full.take(2)), EntitlementPolicy.admitDevice(Plan.FREE, full))
    }

    @Test fun resellerMayManageOnlyItsOwnSourcesWhileActive() {
        val source = PlaylistSource("s", "a1", "r1", "Lista", "enc", t0, "a1")
        assertTrue(EntitlementPolicy.resellerMayManage(source, Reseller("r1", "o", "R", 0)))
        // Suspension alone refuses the reseller that owns the source.
        assertFalse(EntitlementPolicy.resellerMayManage(source, Reseller("r1", "o", "R", 0, isSuspended = true)))
        assertFalse(EntitlementPolicy.resellerMayManage(source, Reseller("r2", "o", "R", 0)))
    }

    @Test fun childSafetyFiltersOnlyChildren() {
        val adultItem = CatalogItem("1", "Filme", "Adultos", 18, false)
        val safeButBlocked = CatalogItem("2", "Desenho xxx", "Infantil", 0, true)
        val rated12 = CatalogItem("3", "Aventura", "Filmes", 12, true)
        val rated10 = CatalogItem("4", "Desenho", "Infantil", 10, true)
        // A profile that is not a child sees even an item rated 18.
        assertTrue(ChildSafetyPolicy.isVisible(Profile("p", "a1", "Pai"), adultItem))
        val child = Profile("c", "a1", "Filho", isChild = true)
        // Rated 0 and flagged like the visible rated10 item, it is still hidden, so its name is
        // what hides it.
        assertFalse(ChildSafetyPolicy.isVisible(child, safeButBlocked))
        // The default limit refuses age 12 but admits 10; raising maximumRatingAge to 12 admits
        // the item.
        assertFalse(ChildSafetyPolicy.isVisible(child, rated12))
        assertTrue(ChildSafetyPolicy.isVisible(child, rated10))
        assertTrue(ChildSafetyPolicy.isVisible(child.copy(maximumRatingAge = 12), rated12))
    }
}
