/*
 * Drives the Account and Settings tabs through Screen: copying the account number, the outside
 * pages the buttons open, buying a plan, the device list, deleting the account, and settings kept
 * in storage. Opened pages are read from Host.opened by ACTION_VIEW and URL prefix. That list is
 * cleared before each test, so every check sees only what this test opened.
 */
package app.fendenix.vpn.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import app.fendenix.vpn.MainActivity
import app.fendenix.vpn.Screen
import app.fendenix.vpn.data.Api
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.data.AppTheme
import app.fendenix.vpn.data.Protocol
import app.fendenix.vpn.vpn.FendeNixVpnService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AccountSettingsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun panel() { Panel.start().reset(); Host.opened.clear() }

    private fun opened(prefix: String) = Host.opened.any { it.action == Intent.ACTION_VIEW && it.dataString.orEmpty().startsWith(prefix) }

    @Test
    fun accountShowsPlanNumberAndDevicesBuysAndIsDeleted() {
        val screen = Screen().tap("Get started").waitFor("Not connected").tap("Account").waitFor("Premium trial")
        val store = MainActivity.storeFor(app)
        val number = store.state.value.account.accountNumber
        // The number is shown in groups of four; tapping it copies the plain 16 characters.
        screen.waitFor("Trial ends on").tap(number.chunked(4).joinToString(" ")).waitFor("Account number copied")
        assertEquals(number, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        screen.tap("Account page").tap("Support")
        assertTrue(Host.until(3_000) { opened("https://service.example/cabinet/") && opened("https://service.example/support/?account=$number") })
        // A second phone on the same account; the pay page opens and the account is polled until the payment lands.
        runBlocking { Api.register("Other phone", "Android 15", number) }
        // A second device is registered on this number directly through Api, before the purchase.
        screen.tap("Buy a year")
        assertTrue(Host.until(5_000) { opened("https://service.example/pay/go/") })
        // Completes the payment for the last pay URL opened. The screen then waits up to 20 s for
        // the account to change.
        Panel.pay(Host.opened.last { it.dataString.orEmpty().startsWith("https://service.example/pay/go/") }.dataString!!)
        screen.waitFor("Premium is active", 20_000).waitFor("Renews on").waitFor("Other phone")
        // This phone is listed first, then the other device.
        assertEquals(listOf(true, false), store.state.value.devices.map { it.isThis })
        screen.tap("Manage subscription")
        assertTrue(Host.until(3_000) { opened("https://service.example/billing/portal/") })
        // The second tap confirms the deletion; onboarding returns.
        screen.tap("Delete account").tap("Delete").waitFor("Get started")
        // The same phone again: its device hash has had its trial.
        screen.tap("Get started").waitFor("Not connected")
        // The account created again comes up free, since this device has already used its trial.
        assertEquals("free", store.state.value.account.plan)
    }

    @Test
    fun settingsChangeProtocolThemeAndTogglesKeptAcrossARestartAndInstallAnUpdate() {
        val screen = Screen().tap("Get started").waitFor("Not connected").tap("Settings")
        // Every tap here goes through Screen.tap, which waits for the label and scrolls to it if
        // it is off screen.
        screen.tap("XHTTP").tap("Light").tap("Kill switch").tap("Connect on start").tap("Notifications").tap("Automatic updates").tap("Switch location")
        // A new AppStore reads only what was saved, so these values outlast the screen's own
        // store.
        val saved = AppStore(app).state.value.settings
        assertEquals(listOf(Protocol.XHTTP, AppTheme.Light), listOf(saved.protocol, saved.theme))
        assertEquals(listOf(true, true, false, false, false), with(saved) { listOf(killSwitch, autoConnect, notifications, autoUpdate, switchLocation) })
        // The kill switch setting reaches the service as well.
        assertTrue(FendeNixVpnService.killSwitch)
        screen.tap("Privacy policy")
        assertTrue(Host.until(3_000) { opened("https://service.example/privacy") })
        // Waits up to 20 s for the check to offer 0.9.6, then installing it must open the package
        // installer.
        screen.tap("Check for updates").waitFor("Install 0.9.6", 20_000).tap("Install 0.9.6")
        assertTrue(Host.until(3_000) { Host.opened.count { it.type == "application/vnd.android.package-archive" } >= 1 })
    }
}
