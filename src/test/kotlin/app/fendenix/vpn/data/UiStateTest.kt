/*
 * Checks UiState's derived values: the plan in effect, servers sorted by ping, and the automatic
 * pick.
 */
package app.fendenix.vpn.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiStateTest {
    /**
     * A Server with fixed Reality parameters and address, where only code, tier, lock and load
     * vary.
     */
    private fun server(code: String, free: Boolean = true, locked: Boolean = false, load: Int = 0) = Server(
        code = code, country = code, countryName = code.uppercase(), city = code, ip = "127.0.0.2",
        load = load, freeTier = free, locked = locked,
        reality = RealityParams(publicKey = "k", shortId = "s", sni = "sni.example"),
    )

    @Test
    fun locationsSortReachableFirstAndAutoPicksFastestUnlocked() {
        val a = server("a"); val b = server("b", free = false); val c = server("c"); val d = server("d")
        val state = UiState(
            account = Account(plan = "free", trialDaysLeft = 0),
            servers = listOf(a, b, c, d),
            pings = mapOf("a" to 90, "b" to 20, "c" to 40),
        )
        assertEquals(Plan.free, state.effectivePlan)
        // Sorted by ping ascending: b at 20, c at 40, a at 90; d has no ping and comes last.
        assertEquals(listOf("b", "c", "a", "d"), state.serversByPing.map { it.id })
        // b is faster but premium-only on the free plan; d has no ping.
        assertEquals("c", state.autoServer?.id)
        assertEquals(Plan.premium, state.copy(account = Account(plan = "premium")).effectivePlan)
        assertEquals("b", state.copy(account = Account(plan = "premium")).autoServer?.id)
        // With only a server that has no ping, there is no automatic pick.
        assertNull(UiState(servers = listOf(d)).autoServer)
    }
}
