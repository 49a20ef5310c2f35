package app.fendenix.vpn.data

/** This device first, then by lastSeen desc (handled by secondary). */
class DeviceThisComparator : Comparator<AccountDevice> {
    /**
     * Compares o2 to o1, so the isThis device sorts first; ties return 0.
     */
    override fun compare(o1: AccountDevice, o2: AccountDevice) = (o2.isThis).compareTo(o1.isThis)
}
