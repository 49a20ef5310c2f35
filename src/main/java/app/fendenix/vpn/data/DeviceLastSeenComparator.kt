/*
 * Sorts devices by a wrapped comparator, breaking its ties by lastSeen with the newest first.
 */
package app.fendenix.vpn.data

class DeviceLastSeenComparator(private val previous: Comparator<AccountDevice>) : Comparator<AccountDevice> {
    override fun compare(o1: AccountDevice, o2: AccountDevice): Int {
        val first = previous.compare(o1, o2)
        // Comparing o2 to o1 gives descending order; lastSeen compares as text, with null treated
        // as empty.
        return if (first != 0) first else (o2.lastSeen ?: "").compareTo(o1.lastSeen ?: "")
    }
}
