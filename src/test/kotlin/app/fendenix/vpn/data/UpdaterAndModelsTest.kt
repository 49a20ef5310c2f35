/*
 * Checks Updater.isNewer's part-by-part numeric comparison, and AwgParams decoding with the
 * panel's capitalized field names.
 */
package app.fendenix.vpn.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterAndModelsTest {
    @Test
    fun updaterComparesVersionsNumberByNumber() {
        assertTrue(Updater.isNewer("0.10.0", "0.9.5"))
        assertTrue(Updater.isNewer("1.0", "0.9.5"))
        assertFalse(Updater.isNewer("0.9.5", "0.9.5"))
        assertFalse(Updater.isNewer("0.9", "0.9.5"))
        assertFalse(Updater.isNewer("0.9.4.9", "0.9.5"))
    }

    @Test
    fun awgParamsKeepThePanelsFieldNames() {
        val p = json.decodeFromString(AwgParams.serializer(), """{"server_public_key":"k","Jc":7,"Jmax":90,"S1":15,"H4":44}""")
        // Jmin is absent from the JSON, so 40 comes from its default, and H4 decodes as a Long.
        assertEquals(listOf<Any>(7, 40, 90, 15, 44L), listOf<Any>(p.jc, p.jmin, p.jmax, p.s1, p.h4))
    }
}
