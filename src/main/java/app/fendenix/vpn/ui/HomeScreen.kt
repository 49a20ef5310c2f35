/*
 * Builds the home screen of the VPN client and its two full-screen offers in Jetpack Compose, all
 * driven by one AppStore. Each composable collects store.state on its own and recomposes when that
 * state changes; user actions go back to the store through calls such as toggle, connect, setPage,
 * purchase and the dismiss methods. HomeScreen stacks the status card, the conditional banners and
 * the stats strip, and the status card holds the location plate and the connect switch. PromoGate
 * and CampaignGate cover the screen and keep their dismiss control disabled until a local
 * per-second countdown reaches zero. Small helpers at the end format euro amounts, countdown
 * clocks and the promo title.
 */
package app.fendenix.vpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.data.ConnectionState
import app.fendenix.vpn.data.Page
import app.fendenix.vpn.data.Plan
import app.fendenix.vpn.data.Suggestion
import app.fendenix.vpn.data.UiState
import app.fendenix.vpn.data.formatDuration
import app.fendenix.vpn.data.formatMbps
import kotlinx.coroutines.delay

// Home screen: the status card on top, the suggestion banner while the connection is down,
// the free-plan banner for free users, and the stats strip at the bottom.

@Composable
fun HomeScreen(store: AppStore) {
    // Collected here only to decide which banners appear; each child composable collects the same
    // state again for its own content.
    val s by store.state.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        StatusCard(store)
        // A suggestion in state is shown only while the connection is Down, so it stays hidden
        // during Connecting or Disconnecting even when one is set.
        val sg = s.suggest?.takeIf { s.connection == ConnectionState.Down }
        if (sg != null) SuggestBanner(store, sg)
        // Uses effectivePlan rather than a raw plan field, so the banner follows whatever plan the
        // state currently counts as active.
        if (s.effectivePlan == Plan.free) FreeBanner(store)
        StatsStrip(store)
    }
}

/**
 * Connection status card: the title, progress detail, animated glow and border all come from
 * s.connection, with up taking priority over busy and busy over idle in every colour choice.
 */
@Composable
fun StatusCard(store: AppStore) {
    val th = LocalTheme.current
    val s by store.state.collectAsState()
    val up = s.connection.isUp
    val busy = s.connection.isBusy
    val bg = if (th.isDark) Color(0xFF241B35) else th.ink
    val cream = th.cream
    val stateColor by animateColorAsState(
        if (up) th.accent else if (busy) th.tail else cream.copy(alpha = 0.55f),
        label = "state"
    )
    // Glow alpha animates between 0.38 (up), 0.3 (busy) and 0 (idle), so the radial gradient below
    // fades out completely when disconnected.
    val glow by animateFloatAsState(if (up) 0.38f else if (busy) 0.3f else 0f)

    // This when is an expression with no else, so it compiles only while these four branches cover
    // every ConnectionState; a new state needs its own title here.
    val title = when (s.connection) {
        ConnectionState.Up -> "Connected"
        is ConnectionState.Connecting -> "Connecting…"
        ConnectionState.Disconnecting -> "Disconnecting…"
        ConnectionState.Down -> "Not connected"
    }

    val shape = RoundedCornerShape(28.dp)
    // Border colour and alpha are picked together; the border also thickens from 1dp to 1.5dp
    // whenever the state is up or busy.
    val (edge, edgeAlpha) = when {
        up -> th.accent to 0.55f
        busy -> th.tail to 0.45f
        else -> Color.White to 0.08f
    }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(if (!up && !busy) 1.dp else 1.5.dp, opacity(edge, edgeAlpha), shape)
    ) {
        // Cards narrower than 340dp switch to the compact layout: smaller fox, tighter padding and
        // spacing, and shorter controls.
        val compact = maxWidth < 340.dp
        val foxSize = if (compact) 136.dp else 176.dp
        val density = LocalDensity.current
        // the glow is centred horizontally, 118dp below the top edge
        val center = with(density) { Offset((maxWidth / 2).toPx(), 118.dp.toPx()) }
        val radius = with(density) { 220.dp.toPx() }
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.radialGradient(
                        listOf(stateColor.copy(alpha = glow), Color.Transparent),
                        center = center,
                        radius = radius
                    )
                )
                .padding(horizontal = if (compact) 14.dp else 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)
        ) {
            val conn = s.connection
            val detail = if (conn is ConnectionState.Connecting) {
                // Elapsed seconds since connecting began, from the store's own clock s.now; e.g.
                // now 12,500 ms and connectingSince 10,000 ms give 2 s by integer division, a
                // negative difference is clamped to 0, and a missing start time gives 0.
                val secs = s.connectingSince?.let { ((s.now - it) / 1000).coerceAtLeast(0L) } ?: 0L
                // noInternet is checked first, so it replaces the step text whatever step the
                // connection is on; step 0 and 1 have fixed texts and any other step shows the
                // selected city, or nothing when no server is selected.
                when {
                    s.noInternet -> "No internet on this device"
                    conn.step == 0 -> "Finding a route · $secs s"
                    conn.step == 1 -> "Starting the tunnel · $secs s"
                    else -> "Checking ${s.selectedServer?.city ?: ""} · $secs s"
                }
            } else ""

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    title,
                    color = if (up) th.accent else if (busy) th.tail else cream.copy(alpha = 0.6f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    detail,
                    Modifier.weight(1f),
                    color = cream.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                FoxHop(foxSize, cream, trigger = s.hopId)
            }

            // The same height is passed to both the plate and the toggle so the two controls line
            // up; it replaces ConnectToggle's own default height.
            val controlHeight = if (compact) 46.dp else 54.dp
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                LocationPlate(store, cream, compact, Modifier.weight(1f).height(controlHeight))
                ConnectToggle(store, compact, controlHeight)
            }
        }
    }
}

/**
 * Tappable plate showing the selected server; any tap opens the Locations page, whether or not a
 * server is selected.
 */
@Composable
fun LocationPlate(store: AppStore, color: Color, compact: Boolean, modifier: Modifier = Modifier) {
    val s by store.state.collectAsState()
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .background(color.copy(alpha = 0.08f))
            .border(1.dp, color.copy(alpha = 0.08f), shape)
            .clickable { store.setPage(Page.Locations) }
            .padding(start = if (compact) 8.dp else 10.dp, end = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val srv = s.selectedServer
        if (srv != null) {
            // The country name auto-sizes between 11sp and 16sp (14sp when compact) in 1sp steps
            // so long names fit on one line before ellipsis applies.
            Flag(srv.country, if (compact) 28.dp else 34.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                BasicText(
                    srv.countryName,
                    style = TextStyle(color = color, fontWeight = FontWeight.Bold, fontFamily = Inter),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(11.sp, if (compact) 14.sp else 16.sp, 1.sp)
                )
                // The ping is appended only when it is known and the layout is not compact;
                // otherwise just the city is shown.
                val ping = s.ping(srv)
                Text(
                    if (ping != null && !compact) "${srv.city} · $ping ms" else srv.city,
                    color = color.copy(alpha = 0.7f),
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        } else {
            // With no selected server the text depends on whether the server list is still
            // loading.
            Text(
                if (s.isLoadingServers) "Loading locations…" else "Choose a location",
                Modifier.weight(1f),
                color = color,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Icon(
            Icons.Filled.KeyboardArrowRight,
            "Change location",
            Modifier.size(22.dp),
            tint = color.copy(alpha = 0.55f)
        )
    }
}

/**
 * Pill switch that calls store.toggle on tap; the default height reads compact, which Kotlin
 * allows because compact is declared earlier in the parameter list.
 */
@Composable
fun ConnectToggle(store: AppStore, compact: Boolean = false, height: Dp = if (compact) 42.dp else 48.dp) {
    val th = LocalTheme.current
    val s by store.state.collectAsState()
    val up = s.connection.isUp
    val busy = s.connection.isBusy
    val width = if (compact) 84.dp else 100.dp
    // The knob is 8dp shorter than the track to leave the 4dp padding on each side; e.g. height
    // 54dp gives a 46dp knob.
    val knob = height - 8.dp
    val trackColor by animateColorAsState(
        if (up) th.accent else if (busy) th.accent.copy(alpha = 0.7f) else th.cream.copy(alpha = 0.14f),
        label = "track"
    )
    // the knob slides to the right end while connected or busy
    val knobX by animateDpAsState(if (!up && !busy) 0.dp else width - knob - 8.dp, label = "knob")
    // With width 100dp and a 46dp knob the right-end offset is 100 - 46 - 8 = 46dp, which puts the
    // knob flush against the inner right edge of the padded 92dp track.
    Box(
        modifier = Modifier
            .width(width).height(height)
            .clip(CircleShape)
            .background(trackColor)
            .clickable { store.toggle() }
            .padding(4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier
                .offset(x = knobX)
                .size(knob)
                .shadow(4.dp, CircleShape)
                .background(th.cream, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // While busy the icon becomes an ellipsis; the content description only distinguishes
            // up from everything else.
            Icon(
                if (busy) Icons.Filled.MoreHoriz else Icons.Filled.PowerSettingsNew,
                if (up) "Disconnect" else "Connect",
                Modifier.size(if (compact) 18.dp else 20.dp),
                tint = th.ink
            )
        }
    }
}

/**
 * Three stat cells split by thin dividers, with a sparkline of s.history below; weights 1.35, 1
 * and 0.9 give the IP address the widest cell.
 */
@Composable
fun StatsStrip(store: AppStore) {
    val th = LocalTheme.current
    val s by store.state.collectAsState()
    val up = s.connection.isUp
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val compact = maxWidth < 340.dp
        Column(
            Modifier.fillMaxWidth().card(if (compact) 12.dp else 16.dp, 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // The caption under the IP says whether the shown address is replaced, and
                // shortens its idle wording in compact layouts.
                StatCell(
                    "Visible IP", s.visibleIp,
                    if (up) "Replaced" else if (compact) "Real address" else "Your real address",
                    if (up) th.accent else th.text2,
                    Modifier.weight(1.35f), compact
                )
                Divider(compact)
                StatCell(
                    "Session", formatDuration(s.sessionMs),
                    if (up) "Stable" else if (compact) "Idle" else "Not connected",
                    th.text3, Modifier.weight(1f), compact
                )
                Divider(compact)
                StatCell(
                    "Speed", "${formatMbps(s.downMbps)} / ${formatMbps(s.upMbps)}", "Mbps ↓ / ↑",
                    th.text3, Modifier.weight(0.9f), compact
                )
            }
            // The sparkline keeps the accent colour but drops to 35% alpha while not connected.
            MiniSparkline(
                s.history,
                th.accent.copy(alpha = if (!up) 0.35f else 1f),
                Modifier.fillMaxWidth().height(26.dp)
            )
        }
    }
}

/**
 * One labelled stat: the value is kept to a single unwrapped line with ellipsis so long IP
 * addresses do not push the row taller.
 */
@Composable
private fun StatCell(title: String, value: String, sub: String, subColor: Color, modifier: Modifier, compact: Boolean) {
    val th = LocalTheme.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        SectionLabel(title, Modifier, compact)
        Text(
            value,
            color = th.text,
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Text(
            sub,
            color = subColor,
            fontSize = (if (compact) 10 else 11).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * A 1dp by 40dp vertical rule in the theme's border colour, with narrower side padding in compact
 * layouts.
 */
@Composable
private fun Divider(compact: Boolean) {
    Box(
        Modifier
            .padding(horizontal = if (compact) 5.dp else 8.dp)
            .width(1.dp)
            .height(40.dp)
            .background(LocalTheme.current.border)
    )
}

/**
 * Offers another location after the chosen one fails to connect; HomeScreen shows it only while
 * the connection is Down.
 */
@Composable
fun SuggestBanner(store: AppStore, sug: Suggestion) {
    val th = LocalTheme.current
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, th.accent.copy(alpha = 0.55f), RoundedCornerShape(22.dp))
            .card(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("${sug.failedCity} does not answer", color = th.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            "It does not open on this network right now. The nearest other location is ${sug.city}.",
            color = th.text2, fontSize = 13.sp
        )
        // Connects straight to the suggested server id; the other action only asks the store to
        // drop the suggestion.
        PrimaryButton("Connect to ${sug.city}", { store.connect(sug.id) }, Modifier.fillMaxWidth())
        Text(
            "Not now",
            Modifier.fillMaxWidth().clickable { store.dismissSuggestion() }.padding(4.dp),
            color = th.text2,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Free-plan upsell card; the open count is the number of servers for which s.isLocked returns
 * false.
 */
@Composable
fun FreeBanner(store: AppStore) {
    val th = LocalTheme.current
    val s by store.state.collectAsState()
    val total = s.servers.size
    val open = s.servers.count { !s.isLocked(it) }
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, th.accent.copy(alpha = 0.55f), RoundedCornerShape(22.dp))
            .card(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            FoxHead(26.dp)
            Text(promoTitle(s), color = th.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // When the server list is empty the counts would read 0 of 0, so a generic sentence is
        // used instead.
        Text(
            if (total > 0) "Free plan: $open of $total locations, standard speed, 1 device."
            else "Free plan: a few locations, standard speed, 1 device.",
            color = th.text2, fontSize = 13.sp
        )
        // Passes 12 to purchase, the same value the PromoGate purchase button passes.
        PrimaryButton("Get Premium · save 40%", { store.purchase(12) }, Modifier.fillMaxWidth())
        // The replace only matters when total is 0, turning "all 0 locations" into "all
        // locations"; with any other total the text is unchanged.
        Text(
            "€2.99 a month on the yearly plan, all $total locations, full speed, 5 devices."
                .replace("all 0 locations", "all locations"),
            Modifier.fillMaxWidth(),
            color = th.text2, fontSize = 12.sp, textAlign = TextAlign.Center
        )
    }
}

// full-screen Premium offer; "Continue free" unlocks after a five-second countdown
@Composable
fun PromoGate(store: AppStore) {
    val th = LocalTheme.current
    val s by store.state.collectAsState()
    // The countdown lives in remember with no key, so it starts at 5 when the gate enters
    // composition and is not reset by state changes while it stays shown.
    var left by remember { mutableIntStateOf(5) }
    // Decrements once a second until zero; the effect is keyed on Unit, so it runs once per time
    // the gate enters composition.
    LaunchedEffect(Unit) { while (left > 0) { delay(1000); left-- } }
    val total = s.servers.size
    val open = s.servers.count { !s.isLocked(it) }

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(th.bg, th.bg2)))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            FoxHead(64.dp)
            // The headline comes from promoTitle, so it differs for accounts that have a plan end
            // date.
            Text(promoTitle(s), color = th.text, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(
                if (total > 0) "Right now you have $open of $total locations at standard speed."
                else "Right now you have a few locations at standard speed.",
                color = th.text2, fontSize = 15.sp, textAlign = TextAlign.Center
            )

            Column(Modifier.fillMaxWidth().card(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf(
                    if (total > 0) "All $total locations" else "All locations",
                    "Full speed, no limits",
                    "Up to 5 devices"
                ).forEach {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = th.accent)
                        Text(it, color = th.text, fontSize = 15.sp)
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                Text("€2.99", color = th.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text("a month", Modifier.padding(bottom = 6.dp), color = th.text2, fontSize = 15.sp)
            }
            Text(
                "Yearly plan, €35.88 a year: 40% less than paying month by month (€4.99).",
                color = th.text2, fontSize = 13.sp, textAlign = TextAlign.Center
            )

            // The promo is dismissed before purchase is called, and likewise before the Account
            // page is opened below.
            PrimaryButton(
                "Get Premium · save 40%",
                { store.dismissPromo(); store.purchase(12) },
                Modifier.fillMaxWidth()
            )

            Text(
                "Other plans",
                Modifier.clickable { store.dismissPromo(); store.setPage(Page.Account) }.padding(4.dp),
                color = th.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
            // The "Continue free" pill only becomes clickable when left reaches 0; its border and
            // text switch to the stronger colours at the same moment.
            Box(
                Modifier
                    .clip(CircleShape)
                    .border(1.dp, if (left > 0) th.border else th.text3, CircleShape)
                    .clickable(enabled = left == 0) { store.dismissPromo() }
                    .padding(horizontal = 22.dp, vertical = 10.dp)
            ) {
                Text(
                    if (left > 0) "Continue free in $left s" else "Continue free",
                    color = if (left > 0) th.text3 else th.text2,
                    fontSize = 14.sp
                )
            }
        }
    }
}

// full-screen campaign offer with a live countdown to its end
@Composable
fun CampaignGate(store: AppStore) {
    val th = LocalTheme.current
    val s by store.state.collectAsState()
    // Without a campaign in state the composable returns before drawing anything.
    val c = s.campaign ?: return
    // Keyed on c.id, so a different campaign restarts the close delay from its own closeAfter
    // value.
    var left by remember(c.id) { mutableIntStateOf(c.closeAfter) }
    // A local clock refreshed every 250 ms below; each update recomposes the screen so the
    // countdown cells move on.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Separate from the clock loop: this one counts whole seconds down to zero to unlock "Not
    // now", and restarts when the campaign id changes.
    LaunchedEffect(c.id) { while (left > 0) { delay(1000); left-- } }
    LaunchedEffect(c.id) {
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(250)
        }
    }
    // Time left until the campaign end, with the device time shifted by s.clockSkewMs before
    // comparing against endsAtMs.
    val remaining = c.endsAtMs - (nowMs + s.clockSkewMs)
    // The key flips from false to true once remaining reaches zero, which relaunches the effect
    // and calls campaignEnded; it also fires at once if the campaign is already over on first
    // composition.
    LaunchedEffect(remaining <= 0L) { if (remaining <= 0L) store.campaignEnded() }
    // Negative remaining time is shown as zero rather than as negative clock values.
    val secs = maxOf(0L, remaining / 1000)
    val accent = th.accent
    val muted = Color(0xFFB9B0C6)
    // Counts distinct city names, so several servers in one city count as one location.
    val cities = s.servers.map { it.city }.toSet().size
    // Converts the period to whole months, at least 1; e.g. 365 days gives 12 and 30 days gives 0,
    // raised to 1, which hides the per-month price below.
    val months = (c.periodDays / 30.4).toInt().coerceAtLeast(1)

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF120D1A), Color(0xFF1E1226))))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.systemBarsPadding()
                .padding(horizontal = 22.dp, vertical = 10.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                FoxHead(44.dp)
                if (c.badge.isNotBlank()) {
                    Text(c.badge, color = accent, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Text(
                c.title,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 27.sp
            )
            if (c.subtitle.isNotBlank()) {
                Text(c.subtitle, color = muted, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            Text("Offer ends in", Modifier.padding(top = 2.dp), color = muted, fontSize = 13.sp)
            // Splits the seconds into clock cells; e.g. 93,784 s gives 1 day, 7,384 % ... → 2
            // hours, 184 / 60 = 3 min and 4 sec.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ClockCell(secs / 86400, "days", accent, Modifier.weight(1f))
                ClockCell(secs % 86400 / 3600, "hours", accent, Modifier.weight(1f))
                ClockCell(secs % 3600 / 60, "min", accent, Modifier.weight(1f))
                ClockCell(secs % 60, "sec", accent, Modifier.weight(1f))
            }

            Column(Modifier.fillMaxWidth().padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Campaign points from state win; the three default lines appear only when that
                // list is empty.
                val points = c.points.ifEmpty {
                    listOf(
                        if (cities > 0) "All $cities locations, full speed" else "All locations, full speed",
                        "Up to 5 devices on one account",
                        "Your free Premium days are kept"
                    )
                }
                points.forEach {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = accent)
                        Text(it, color = Color.White, fontSize = 14.sp)
                    }
                }
            }

            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The struck-through old price appears only when the campaign sets one.
                val old = c.oldPriceCents
                if (old != null) {
                    Text(
                        euro(old),
                        Modifier.padding(bottom = 5.dp),
                        color = Color(0xFF8A8296),
                        fontSize = 16.sp,
                        textDecoration = TextDecoration.LineThrough
                    )
                }
                Text(euro(c.priceCents), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                // Adding months / 2 before the integer division rounds the result; e.g. 3,588
                // cents over 12 months gives (6 + 3,588) / 12 = 299, shown as €2.99.
                if (months > 1) {
                    // monthly price rounded to the nearest cent
                    Text(
                        euro((months / 2 + c.priceCents) / months) + " a month",
                        Modifier.padding(bottom = 6.dp),
                        color = muted,
                        fontSize = 13.sp
                    )
                }
            }

            // A blank call-to-action falls back to a label built from the campaign price.
            val cta = c.cta.ifBlank { "Get it for " + euro(c.priceCents) }
            PrimaryButton(cta, { store.buyCampaign() }, Modifier.fillMaxWidth())
            if (c.finePrint.isNotBlank()) {
                Text(c.finePrint, color = Color(0xFF8A8296), fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            // Shows the remaining close delay in brackets and stays disabled until it reaches
            // zero.
            Text(
                if (left > 0) "Not now ($left)" else "Not now",
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(enabled = left == 0) { store.dismissCampaign() }
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = if (left > 0) Color(0xFF6E6680) else muted,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * One countdown cell; values are padded to two digits, so a day count above 99 shows three digits
 * and widens its cell text.
 */
@Composable
private fun ClockCell(value: Long, unit: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x0FFFFFFF))
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The "tnum" font feature requests tabular figures, so each digit takes the same width and
        // the number does not shift as it changes.
        Text(
            String.format("%02d", value),
            color = color,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(fontFeatureSettings = "tnum")
        )
        Text(unit, color = Color(0xFF9A92A8), fontSize = 11.sp)
    }
}

/**
 * Formats milliseconds as a countdown; e.g. 93,784,000 ms gives "1d 02:03:04", anything under a
 * day drops the day part, and negative input shows "00:00:00".
 */
fun campaignClock(ms: Long): String {
    val secs = maxOf(0L, ms / 1000)
    val days = secs / 86400
    val hms = String.format("%02d:%02d:%02d", secs % 86400 / 3600, secs % 3600 / 60, secs % 60)
    return if (days > 0L) "${days}d $hms" else hms
}

/**
 * Formats a cent amount in euros, e.g. 299 gives "€2.99" and 500 gives "€5" because whole amounts
 * omit the decimals.
 */
fun euro(cents: Int): String {
    val rest = cents % 100
    val whole = cents / 100
    if (rest == 0) return "€$whole"
    return String.format("€%d.%02d", whole, rest)
}

/**
 * Shorthand used by StatusCard to apply an alpha to its border colour.
 */
private fun opacity(color: Color, alpha: Float): Color = color.copy(alpha = alpha)

/**
 * Shared headline for FreeBanner and PromoGate, decided only by whether the account has a plan end
 * date.
 */
fun promoTitle(ui: UiState): String = when {
    // a plan end date means Premium was active before
    ui.account.planEndsAt != null -> "Your Premium has ended"
    else                          -> "You are on the free plan"
}
