/*
 * Draws the app's root UI: a gradient backdrop that crossfades between onboarding and the tabbed
 * main shell depending on whether the account is activated, with promo and campaign gates and a
 * toast layered on top. Every composable here reads the same AppStore state flow and changes it
 * only through store calls such as setPage, freshConfig and activate. Onboarding keeps its own
 * remembered state: a step counter that drives the progress list, an optional account number for
 * linking, an error message, and the current check run shown as a dialog. start launches one
 * coroutine that may run the check, then activates the account, then advances the steps. An
 * ApiException with code fake_build replaces the whole onboarding screen with a link-out page.
 */
package app.fendenix.vpn.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fendenix.vpn.data.Api
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.data.Diag
import app.fendenix.vpn.data.Page
import app.fendenix.vpn.data.freeDays
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.security.SecureRandom
import java.util.Locale

/** Top-level gate: onboarding until the account is activated, then the main shell. */
@Composable
fun RootScreen(store: AppStore) {
    val c = LocalTheme.current
    // collectAsState recomposes this gate whenever the store state changes, so the gates and the
    // toast below react without any other wiring.
    val s by store.state.collectAsState()
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(c.bg, c.bg2)))) {
        Crossfade(targetState = s.account.activated, label = "root") { activated ->
            if (activated) MainShell(store) else OnboardingScreen(store)
        }
        // The gates are drawn after the Crossfade inside the same Box, so they sit on top of the
        // shell. Requiring activated keeps them off the onboarding screen. Both can show at once,
        // in which case CampaignGate is drawn above PromoGate.
        if (s.account.activated && s.promoGate) PromoGate(store)
        if (s.account.activated && s.campaignGate) CampaignGate(store)
        // The bottom padding lifts the toast above the bottom of the screen, where MainShell draws
        // its navigation bar.
        ToastHost(s.toast, Modifier.align(Alignment.BottomCenter).padding(bottom = 104.dp))
    }
}

// ── Main shell ────────────────────────────────────────────────────────────────

@Composable
fun MainShell(store: AppStore) {
    val c = LocalTheme.current
    val s by store.state.collectAsState()
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = c.bg.copy(alpha = 0.96f)) {
                val colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = c.accent,
                    selectedTextColor = c.text,
                    indicatorColor = c.card,
                    unselectedIconColor = c.text3,
                    unselectedTextColor = c.text3,
                )
                // One item per Page entry, in declaration order. A new Page value needs a branch
                // in the icon `when` here and in the content `when` below.
                Page.entries.forEach { p ->
                    val selected = s.page == p
                    NavigationBarItem(
                        selected = selected,
                        onClick = { store.setPage(p) },
                        icon = {
                            when (p) {
                                // FoxHead is given its tint explicitly from the selection state,
                                // while the Icons take their color from the NavigationBarItem
                                // colors.
                                Page.Home -> FoxHead(22.dp, if (selected) c.accent else c.text3)
                                Page.Locations -> Icon(Icons.Filled.Public, null, Modifier.size(24.dp))
                                Page.Account -> Icon(Icons.Filled.AccountCircle, null, Modifier.size(24.dp))
                                Page.Settings -> Icon(Icons.Filled.Tune, null, Modifier.size(24.dp))
                            }
                        },
                        label = { Text(p.title, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) },
                        colors = colors,
                    )
                }
            }
        },
        containerColor = Color.Transparent,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // TopBar stays above every page. Only the content under it switches with s.page.
            TopBar(store)
            when (s.page) {
                Page.Home -> HomeScreen(store)
                Page.Locations -> LocationsScreen(store)
                Page.Account -> AccountScreen(store)
                Page.Settings -> SettingsScreen(store)
            }
        }
    }
}

// ── Onboarding ────────────────────────────────────────────────────────────────

@Composable
fun OnboardingScreen(store: AppStore) {
    val c = LocalTheme.current
    val s by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // -1 = idle, 0..2 = progress steps, 3 = done
    var step by remember { mutableStateOf(-1) }
    // Switches the idle area between the two starting buttons and the account-number field. It has
    // no effect while step >= 0.
    var enterNumber by remember { mutableStateOf(false) }
    var number by remember { mutableStateOf("") }
    // Chosen by start from whether a number was given. It only selects which three progress labels
    // are shown.
    var linking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // When non-null, the whole onboarding UI is replaced by the page that links to this URL.
    var fakeUrl by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Non-digits are dropped before validation. For example, "1234-5678 9012 3456" yields 16
    // digits and becomes "1234 5678 9012 3456".
    val digits = number.filter { it.isDigit() }
    // The account number, grouped in blocks of 4, once exactly 16 digits were typed.
    val validNumber = if (digits.length == 16) digits.chunked(4).joinToString(" ") else null
    // Non-null only while a check attempt is waiting for its result. Setting it shows CheckDialog,
    // and clearing it removes the dialog.
    var checkRun by remember { mutableStateOf<CheckRun?>(null) }
    // A summary of the attempts, written on every exit from runCheck. It is sent with the
    // check_fail event when activation goes ahead without a passed check.
    var checkTrail by remember { mutableStateOf("") }

    // Runs the check against the check base and, if that fails, its fallback.
    // Returns the session token when the check passed, null otherwise.
    suspend fun runCheck(): String? {
        val lang = Locale.getDefault().language
        val trail = mutableListOf<String>()
        try {
            val primary = Api.checkBase()
            // At most two attempts: the primary base first, then the fallback derived from it. If
            // checkFallback gives null, the function returns null without a second attempt, and
            // the finally block still runs.
            for (attempt in 0 until 2) {
                val base = if (attempt == 0) primary else Api.checkFallback(primary) ?: return null
                // A fresh token is made for each attempt: 16 random bytes rendered as 32 lowercase
                // hex characters. The fallback attempt therefore never reuses the first attempt's
                // token.
                val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(it) }
                // Reads a system property by reflection. Any failure gives an empty string, and
                // only letters and digits are kept, so the tag is safe to put in the query. An
                // empty tag leaves out the t parameter entirely.
                val tag = runCatching {
                    Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                        .invoke(null, "debug.fendenix.check") as String
                }.getOrDefault("").filter { it.isLetterOrDigit() }
                val run = CheckRun(
                    token,
                    "$base/v1/check?s=$token&lang=$lang&p=android" + (if (tag.isNotEmpty()) "&t=$tag" else ""),
                )
                // Publishing the run makes the dialog appear before the wait starts.
                checkRun = run
                // Waits up to 25 seconds for the run's result. A timeout yields null rather than
                // throwing.
                var result = withTimeoutOrNull(25_000) { run.result.await() }
                // needsClick is sampled once, after the first wait. This same value decides both
                // whether to extend the wait and whether to stop without trying the fallback.
                val needsClick = run.needsClick
                if (result == null && needsClick) {
                    // The user has to interact with the check page: give them more time.
                    result = withTimeoutOrNull(90_000) { run.result.await() }
                }
                // Cleared before the next attempt, so the first attempt's dialog closes.
                checkRun = null
                trail.add(base.removePrefix("https://") + "=" + (result ?: "timeout") + "/" + run.state)
                // Only the exact string "ok" counts as a pass. Any other result moves on to the
                // fallback attempt, or ends the loop after the second attempt.
                if (result == "ok") return token
                // A timeout after the page asked the user to interact ends the check as failed;
                // the fallback is not tried.
                if (result == null && needsClick) return null
            }
            return null
        } finally {
            checkRun = null
            checkTrail = trail.joinToString(", ")
        }
    }

    fun start(withNumber: String?) {
        // The previous error is cleared, and linking is set before the coroutine starts, so the
        // first frame of progress already shows the right labels.
        error = null
        linking = withNumber != null
        scope.launch {
            // Step 0 is shown for a fixed 600 ms. Step 1 then stays on screen while the config,
            // the check and activation run.
            step = 0
            delay(600)
            step = 1
            try {
                var checkFailed = false
                var token: String? = null
                // The check applies only to a new account. Linking by number skips it and
                // activates with a null token.
                if (withNumber == null) {
                    // The config is fetched again on each start. Its check flag decides whether to
                    // run the check, and checkRequired decides whether a failed check blocks
                    // activation.
                    val config = store.freshConfig()
                    if (config.check) {
                        token = runCheck()
                        checkFailed = token == null
                        // If the check failed but is not required, activation goes ahead with a
                        // null token, and check_fail is recorded afterwards.
                        if (checkFailed && config.checkRequired) {
                            error = "The check did not complete. Check your connection and try again."
                            step = -1
                            return@launch
                        }
                    }
                }
                store.activate(withNumber, token)
                // Reached only if activate did not throw, so the event is logged only for
                // completed activations.
                if (checkFailed) Diag.event("check_fail", null, null, mapOf("trail" to checkTrail))
                step = 2
                delay(500)
                step = 3
            } catch (e: Api.ApiException) {
                // The fake_build code is tested before the HTTP status. Without a URL from the
                // server, the built-in default address is used.
                if (e.code == "fake_build") {
                    fakeUrl = e.url ?: "https://vpn-download.example"
                    step = -1
                    return@launch
                }
                // 404 means no account exists for the number, and 409 means the device limit was
                // reached. Every other status falls back to the generic message with the exception
                // text.
                error = when (e.status) {
                    404 -> "No account with this number. Check the digits on the Account page of your other device."
                    409 -> "This account already has the maximum number of devices. Remove one on another device first."
                    else -> "Could not reach FendeNix VPN: " + e.message
                }
                step = -1
            } catch (e: Exception) {
                error = "Could not reach FendeNix VPN: " + e.message
                step = -1
            }
        }
    }

    // Drawn above the onboarding column while a check attempt is waiting. Keyed by the run, so the
    // fallback attempt gets its own dialog and WebView even when it follows without a frame between.
    checkRun?.let { key(it.id) { CheckDialog(it) } }

    val url = fakeUrl
    if (url != null) {
        // The server flagged this build as fake: point the user to the real app.
        val open = {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            Unit
        }
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().clickable(onClick = open).padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Warning, null, Modifier.size(52.dp), tint = c.danger)
            Text(
                "Fake app",
                Modifier.padding(top = 14.dp),
                color = c.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Get the real FendeNix VPN here:",
                Modifier.padding(top = 10.dp),
                color = c.text2,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.accent)
                    .clickable(onClick = open)
                    .padding(vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(url.removePrefix("https://"), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text("Tap to open", Modifier.padding(top = 14.dp), color = c.text3, fontSize = 14.sp)
        }
        // Returning here skips the normal onboarding layout. The check dialog above is still
        // composed first whenever a run is pending.
        return
    }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Together with the weighted spacer below, this centers the logo and controls vertically
        // and pushes the terms text to the bottom.
        Spacer(Modifier.weight(1f))
        FoxHop(220.dp, c.text, true)
        Row(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text("FendeNix", color = c.text, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "VPN",
                Modifier.padding(bottom = 8.dp),
                color = c.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        Text("Freedom in one hop.", color = c.accent, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(
            "Free VPN. No sign-up, no card, no email.",
            Modifier.padding(top = 8.dp),
            color = c.text2,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        // The fixed height keeps the layout from jumping when this area switches between progress,
        // number entry and the start buttons.
        Box(Modifier.height(140.dp).padding(top = 14.dp), contentAlignment = Alignment.Center) {
            if (step >= 0) {
                // Progress list
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both label sets have three entries, matching steps 0 to 2. For a new
                    // account, the third label names the free-day offer when trialOffer is
                    // positive.
                    val steps = if (linking) {
                        listOf("Generating your device key", "Linking this phone to your account", "Syncing your plan")
                    } else {
                        listOf(
                            "Generating your device key",
                            "Registering a secure profile",
                            if (s.trialOffer > 0) "Activating " + freeDays(s.trialOffer) else "Activating your free plan",
                        )
                    }
                    steps.forEachIndexed { i, label ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                                // Worked example: at step 1, row 0 shows a check mark, row 1 a
                                // spinner and row 2 an empty ring. At step 3, every row is
                                // checked.
                                if (i < step || step == 3) {
                                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = c.accent)
                                } else if (i == step) {
                                    CircularProgressIndicator(Modifier.size(16.dp), color = c.accent, strokeWidth = 2.dp)
                                } else {
                                    Box(Modifier.size(16.dp).border(2.dp, c.border, CircleShape))
                                }
                            }
                            Text(
                                label,
                                color = if (i > step && step != 3) c.text3 else c.text,
                                fontSize = 15.sp,
                                fontWeight = if (i == step) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            } else if (enterNumber) {
                // Link this phone to an existing account by its number
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BasicTextField(
                        value = number,
                        onValueChange = { if (it.length <= 19) number = it },
                        textStyle = TextStyle(
                            color = c.text,
                            fontSize = 18.sp,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accent),
                        decorationBox = { inner ->
                            Box(
                                Modifier
                                    .width(270.dp)
                                    .background(c.card, RoundedCornerShape(14.dp))
                                    .border(1.dp, c.border, RoundedCornerShape(14.dp))
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The placeholder shows the expected grouping and appears only
                                // while the field is empty.
                                if (number.isEmpty()) {
                                    Text(
                                        "0000 0000 0000 0000",
                                        color = c.text3,
                                        fontSize = 18.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Back",
                            Modifier.clickable { enterNumber = false },
                            color = c.text2,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The last argument tells the button whether the number is complete. The
                        // click handler checks validNumber again before calling start with the
                        // grouped number.
                        PrimaryButton(
                            "Link this phone",
                            { if (validNumber != null) start(validNumber) },
                            Modifier,
                            true,
                            validNumber != null,
                        )
                    }
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A null argument takes the new-account path, which may run the check.
                    PrimaryButton("Get started", { start(null) })
                    Text(
                        "I have an account number",
                        Modifier.clickable { enterNumber = true },
                        color = c.text2,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        // The message stays under whichever controls are showing until the next start clears it.
        error?.let {
            Text(
                it,
                Modifier.padding(top = 8.dp).width(320.dp),
                color = c.danger,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.weight(1f))
        // The weighted spacer above keeps this notice at the bottom of the screen.
        Text(
            "By continuing you accept the Terms of Service and Privacy Policy.",
            Modifier.width(300.dp),
            color = c.text3,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}
