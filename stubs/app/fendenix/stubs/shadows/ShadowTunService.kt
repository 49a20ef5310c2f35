// Stand-in for the device's VPN interface under Robolectric: VpnService.protect(fd) succeeds;
// VpnService.Builder takes numeric addresses (Robolectric's JVM has no
// InetAddress.parseNumericAddress) and disallowed apps, and establish() gives a working descriptor
// (a temp file) and keeps what the Builder was told; detachFd hands over its number. Consent stays
// Robolectric's: VpnService.prepare gives an intent until the host grants it with
// ShadowVpnService.setPrepareResult(null).
package app.fendenix.stubs.shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.CloseGuard
import com.android.internal.net.VpnConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress
import java.nio.file.Files

@Implements(VpnService::class)
class ShadowTunService : ShadowVpnService() {
    /**
     * Ignores fd; the platform's call can return false when binding the socket fails.
     */
    @Implementation
    protected fun protect(fd: Int): Boolean = true
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    /**
     * The platform rejects hostnames here; getByName resolves them by DNS.
     */
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    // The platform asks a package service Robolectric lacks whether the app exists.
    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // No UnsupportedOperationException when allowed applications were added first, unlike the
        // platform Builder.
        ReflectionHelpers.getField<VpnService>(real, "this\$0").packageManager.getApplicationInfo(packageName, 0)
        config().apply { if (disallowedApplications == null) disallowedApplications = ArrayList() }.disallowedApplications.add(packageName)
        return real
    }

    private fun config(): VpnConfig = ReflectionHelpers.getField(real, "mConfig")

    /**
     * Never null, unlike the platform, which returns null when the app is not prepared; the
     * descriptor is a plain file.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        last = config().apply { addresses = ReflectionHelpers.getField(real, "mAddresses"); routes = ReflectionHelpers.getField(real, "mRoutes") }
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** What the last established interface was told (session, mtu, addresses, routes, dnsServers, ...). */
        @Volatile
        @JvmStatic
        var last: VpnConfig? = null
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunFd : ShadowParcelFileDescriptor() {
    // The platform's detachFd reads Android-only FileDescriptor members. The number is looked up in
    // /proc/self/fd, and the descriptor stays open for its new owner.
    @Implementation
    protected fun detachFd(): Int {
        fileDescriptor // opens the file
        val path = ReflectionHelpers.getField<File>(this, "origFile").toPath().toRealPath()
        val fd = File("/proc/self/fd").listFiles()!!.first { runCatching { Files.readSymbolicLink(it.toPath()) == path }.getOrDefault(false) }
        ReflectionHelpers.setField(this, "closed", true)
        ReflectionHelpers.getField<CloseGuard>(ReflectionHelpers.getField(this, "realObject"), "mGuard").close()
        return fd.name.toInt()
    }
}
