/*
 * Renders the location picker: a header with a ping-refresh control, a search field, and a lazy
 * list that groups servers into an automatic-connect row, favorites, unlocked locations and, on
 * the free plan, a premium block of locked ones. Each composable reads the same AppStore state
 * flow through collectAsState and sends taps back through store methods such as connect,
 * connectAuto, toggleFavorite, refreshPings and purchase, so the only state held here is the
 * search text. LocationsScreen filters and splits the server list on every recomposition and
 * passes single servers to ServerRow, which draws selection, connection, favorite and lock state.
 * Icon vectors are built on first use and cached in file-level variables that all rows share.
 */
package app.fendenix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.data.Page
import app.fendenix.vpn.data.Plan
import app.fendenix.vpn.data.Server

/**
 * File-level icon caches, each null until a composable first needs that glyph, then reused so
 * recompositions and list rows don't rebuild the paths. They are plain vars, not Compose state, so
 * filling them never triggers a recomposition.
 */
private var boltIcon: ImageVector? = null
private var searchIcon: ImageVector? = null
private var closeIcon: ImageVector? = null
private var starIcon: ImageVector? = null
private var starBorderIcon: ImageVector? = null
private var lockIcon: ImageVector? = null

// Auto row — bolt icon, "Automatic", connects to the lowest-latency server.
@Composable
fun AutoRow(store: AppStore) {
    val theme = LocalTheme.current
    // Collecting the flow here makes the row recompose when the auto server or its ping changes;
    // state is read only for the subtitle.
    val state by store.state.collectAsState()
    // The whole row is the click target: it asks the store for an automatic connection and then
    // switches to the Home page.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(theme.card)
            .border(1.dp, theme.border, RoundedCornerShape(16.dp))
            .clickable { store.connectAuto(); store.setPage(Page.Home) }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(34.dp).background(theme.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The builder runs only while boltIcon is null; also() stores the result so later
            // compositions take the cached vector. The black fill is replaced by the tint passed
            // to Icon below.
            val bolt = boltIcon ?: ImageVector.Builder("Filled.Bolt", 24.dp, 24.dp, 24f, 24f).apply {
                addPath(pathData = PathData {
                    moveTo(11f, 21f); horizontalLineToRelative(-1f); lineToRelative(1f, -7f); horizontalLineTo(7.5f)
                    curveToRelative(-0.58f, 0f, -0.57f, -0.32f, -0.38f, -0.66f); curveToRelative(0.19f, -0.34f, 0.05f, -0.08f, 0.07f, -0.12f)
                    curveTo(8.48f, 10.94f, 10.42f, 7.54f, 13f, 3f); horizontalLineToRelative(1f); lineToRelative(-1f, 7f)
                    horizontalLineToRelative(3.5f); curveToRelative(0.49f, 0f, 0.56f, 0.33f, 0.47f, 0.51f); lineToRelative(-0.07f, 0.15f)
                    curveTo(12.96f, 17.55f, 11f, 21f, 11f, 21f); close()
                }, fill = SolidColor(Color.Black))
            }.build().also { boltIcon = it }
            // No content description is given, so accessibility services read the row's text
            // rather than this glyph.
            Icon(bolt, null, tint = theme.ink, modifier = Modifier.size(18.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Automatic", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = theme.text)
            // The subtitle needs both an auto server and a ping for it; if either is null only the
            // title shows. With a city of Oslo and a ping of 42 the text is "Lowest latency now:
            // Oslo, 42 ms".
            state.autoServer?.let { auto ->
                state.ping(auto)?.let { ms ->
                    Text(
                        "Lowest latency now: ${auto.city}, $ms ms", fontSize = 12.sp, color = theme.text2,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // This pill has no click handler of its own, so a tap on it lands on the row's clickable.
        Text(
            "Connect", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = theme.text2,
            modifier = Modifier.background(theme.cardHover, CircleShape).padding(horizontal = 11.dp, vertical = 6.dp),
        )
    }
}

/**
 * Full location list with search. The filtered and split lists are recomputed on every
 * recomposition from the current state and search text, so they always match the latest server
 * data.
 */
@Composable
fun LocationsScreen(store: AppStore) {
    val theme = LocalTheme.current
    val state by store.state.collectAsState()
    // The search text lives in remember, so it survives recomposition but resets when the screen
    // leaves composition.
    var search by remember { mutableStateOf("") }
    // Trimming and lowercasing make matching case-blind and ignore outer spaces: "  OSL " becomes
    // "osl" and matches a city of "Oslo".
    val query = search.trim().lowercase()
    // Filtering keeps the serversByPing order; a server matches when the query is a substring of
    // its countryName, city or country field.
    val base = if (query.isEmpty()) state.serversByPing else
        state.serversByPing.filter {
            it.countryName.lowercase().contains(query) ||
                it.city.lowercase().contains(query) ||
                it.country.lowercase().contains(query)
        }
    // Only the free plan splits the list; on any other plan every match goes to unlocked and
    // locked stays empty, so no premium divider appears.
    val free = state.effectivePlan == Plan.free
    val unlocked = if (free) base.filter { !state.isLocked(it) } else base
    val locked = if (free) base.filter { state.isLocked(it) } else emptyList()
    // lockedCount counts over all servers, not the filtered base, so the divider and section label
    // describe the whole catalog. With 30 servers of which 20 are locked, a search matching 2
    // locked ones still shows "20 more locations".
    val lockedCount = if (free) state.servers.count { state.isLocked(it) } else 0

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Locations", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = theme.text)
            // The weighted spacer pushes the refresh control to the right edge.
            Spacer(Modifier.weight(1f))
            // Measures every location again; the spinner shows while that runs.
            if (state.isRefreshingPings) CircularProgressIndicator(Modifier.size(20.dp), color = theme.accent, strokeWidth = 2.dp)
            else Icon(Icons.Filled.Refresh, "Refresh pings", Modifier.size(24.dp).clickable { store.refreshPings() }, tint = theme.text2)
        }

        // Country/city search box — filters the list below.
        BasicTextField(
            value = search,
            onValueChange = { search = it },
            textStyle = TextStyle(color = theme.text, fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(theme.accent),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(theme.card, RoundedCornerShape(14.dp))
                        .border(1.dp, theme.border, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same lazy caching as the bolt icon: built once while searchIcon is null,
                    // then reused.
                    val searchGlyph = searchIcon ?: ImageVector.Builder("Filled.Search", 24.dp, 24.dp, 24f, 24f).apply {
                        addPath(pathData = PathData {
                            moveTo(15.5f, 14f); horizontalLineToRelative(-0.79f); lineToRelative(-0.28f, -0.27f)
                            curveTo(15.41f, 12.59f, 16f, 11.11f, 16f, 9.5f); curveTo(16f, 5.91f, 13.09f, 3f, 9.5f, 3f)
                            reflectiveCurveTo(3f, 5.91f, 3f, 9.5f); reflectiveCurveTo(5.91f, 16f, 9.5f, 16f)
                            curveToRelative(1.61f, 0f, 3.09f, -0.59f, 4.23f, -1.57f); lineToRelative(0.27f, 0.28f)
                            verticalLineToRelative(0.79f); lineToRelative(5f, 4.99f); lineTo(20.49f, 19f); lineToRelative(-4.99f, -5f); close()
                            moveTo(9.5f, 14f); curveTo(7.01f, 14f, 5f, 11.99f, 5f, 9.5f); reflectiveCurveTo(7.01f, 5f, 9.5f, 5f)
                            reflectiveCurveTo(14f, 7.01f, 14f, 9.5f); reflectiveCurveTo(11.99f, 14f, 9.5f, 14f); close()
                        }, fill = SolidColor(Color.Black))
                    }.build().also { searchIcon = it }
                    Icon(searchGlyph, null, tint = theme.text3, modifier = Modifier.size(16.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder sits in the same Box as the input and is drawn beneath
                        // inner() only while the text is empty; inner() must still be called every
                        // time or the field would not render or take input.
                        if (search.isEmpty()) {
                            Text("Country or city", fontSize = 15.sp, color = theme.text3)
                        }
                        inner()
                    }
                    // The clear icon shows only with text present; setting search to "" also
                    // empties query, which brings back the auto row, favorites and section label.
                    if (search.isNotEmpty()) {
                        val close = closeIcon ?: ImageVector.Builder("Filled.Close", 24.dp, 24.dp, 24f, 24f).apply {
                            addPath(pathData = PathData {
                                moveTo(19f, 6.41f); lineTo(17.59f, 5f); lineTo(12f, 10.59f); lineTo(6.41f, 5f)
                                lineTo(5f, 6.41f); lineTo(10.59f, 12f); lineTo(5f, 17.59f); lineTo(6.41f, 19f)
                                lineTo(12f, 13.41f); lineTo(17.59f, 19f); lineTo(19f, 17.59f); lineTo(13.41f, 12f); close()
                            }, fill = SolidColor(Color.Black))
                        }.build().also { closeIcon = it }
                        Icon(close, "Clear", tint = theme.text3, modifier = Modifier.size(16.dp).clickable { search = "" })
                    }
                }
            },
        )

        LazyColumn(
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The auto row, favorites and the section label only show without an active search.
            if (query.isEmpty()) {
                // AutoRow collects the store state itself, so this item needs only the store.
                item { AutoRow(store) }
                // The favorites label and rows are added only when there is at least one favorite
                // server.
                if (state.favoriteServers.isNotEmpty()) {
                    item {
                        SectionLabel(
                            "Favorites",
                            Modifier.padding(horizontal = 8.dp).padding(top = 12.dp, bottom = 4.dp),
                        )
                    }
                    // Keys carry "fav-", "all-" and "locked-" prefixes because a favorite also
                    // appears in the main list, and LazyColumn throws on duplicate keys; plain ids
                    // would collide.
                    items(state.favoriteServers, key = { "fav-${it.id}" }) { server ->
                        ServerRow(store, server)
                    }
                }
                // "Free locations" shows only when lockedCount is above zero, which needs the free
                // plan and at least one locked server; otherwise the label is "All locations".
                item {
                    SectionLabel(
                        if (lockedCount > 0) "Free locations" else "All locations",
                        Modifier.padding(horizontal = 8.dp).padding(top = 12.dp, bottom = 4.dp),
                    )
                }
            }
            // During a search these unlocked matches are the first items, since the auto row,
            // favorites and label are skipped.
            items(unlocked, key = { "all-${it.id}" }) { server ->
                ServerRow(store, server)
            }
            // locked is non-empty only on the free plan when the query matched a locked server;
            // the divider then precedes those rows with the catalog-wide count.
            if (locked.isNotEmpty()) {
                item { PremiumDivider(store, lockedCount) }
                items(locked, key = { "locked-${it.id}" }) { server ->
                    ServerRow(store, server)
                }
            }
            // The message depends on why the list is empty: no servers while loading gives the
            // loading text, no servers and not loading gives the connection hint, and servers
            // present but none matching gives "Nothing found".
            if (base.isEmpty()) {
                item {
                    Text(
                        if (state.servers.isEmpty()) (if (state.isLoadingServers) "Loading locations…" else "No locations available. Check your connection and refresh.") else "Nothing found",
                        fontSize = 13.sp, color = theme.text3,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
    }
}

/**
 * Separator placed above the locked rows: a centered label between two half-opacity accent lines,
 * then the locked count beside an upgrade button.
 */
@Composable
fun PremiumDivider(store: AppStore, lockedCount: Int) {
    val theme = LocalTheme.current
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = 14.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both lines take weight 1f, so they split the leftover width equally and keep the
            // label centered.
            Box(modifier = Modifier.weight(1f).height(1.dp).background(theme.accent.copy(alpha = 0.5f)))
            Text("★ PREMIUM ★", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = theme.accent)
            Box(modifier = Modifier.weight(1f).height(1.dp).background(theme.accent.copy(alpha = 0.5f)))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$lockedCount more locations, full speed", fontSize = 12.sp, color = theme.text2,
                modifier = Modifier.weight(1f),
            )
            // Clipping before background and clickable keeps both the fill and the ripple inside
            // the circle; a tap calls store.purchase(12) straight away.
            Text(
                "Unlock −40%", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = theme.ink,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(theme.accent)
                    .clickable { store.purchase(12) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * One server row; it collects store state itself, so selection, favorite, lock and ping changes
 * redraw it without the caller passing them in.
 */
@Composable
fun ServerRow(store: AppStore, server: Server) {
    val theme = LocalTheme.current
    val state by store.state.collectAsState()
    val locked = state.isLocked(server)
    val isSelected = state.selectedId == server.id
    // A row counts as connected only when it is selected and the connection is up; a selected row
    // with the connection down gets the highlight background but no accent bar.
    val connected = isSelected && state.connection.isUp
    // The row always calls connect, even for a locked server, and only skips navigating Home when
    // locked. Alpha comes last in the chain, so it dims the row's contents while the background
    // and ripple from earlier modifiers keep full opacity.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) theme.cardHover else Color.Transparent)
            .clickable { store.connect(server.id); if (!locked) store.setPage(Page.Home) }
            .alpha(if (locked) 0.55f else 1f),
    ) {
        // The connected marker is a 3 by 22 dp accent bar drawn at the start edge, behind the row
        // content.
        if (connected) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 2.dp)
                    .width(3.dp)
                    .height(22.dp)
                    .background(theme.accent, CircleShape),
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Flag(server.country, 32.dp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    server.countryName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = theme.text,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(server.city, fontSize = 12.sp, color = theme.text2, maxLines = 1)
                    // Each tag becomes a small outlined pill after the city, in the same line.
                    server.tags.forEach { tag ->
                        Text(
                            tag, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = theme.text3,
                            modifier = Modifier.border(1.dp, theme.border, CircleShape)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                }
            }
            // fav picks both the glyph (filled or outlined star) and its tint below.
            val fav = state.favorites.contains(server.id)
            // The inner clickable takes the tap, so touching the star toggles the favorite without
            // connecting. Padding after clickable keeps the 30 dp touch area while the glyph draws
            // at 30 − 2 × 6 = 18 dp; both star vectors are cached the same way as the other icons.
            Icon(
                if (fav) (starIcon ?: ImageVector.Builder("Filled.Star", 24.dp, 24.dp, 24f, 24f).apply {
                    addPath(pathData = PathData {
                        moveTo(12f, 17.27f); lineTo(18.18f, 21f); lineToRelative(-1.64f, -7.03f); lineTo(22f, 9.24f)
                        lineToRelative(-7.19f, -0.61f); lineTo(12f, 2f); lineTo(9.19f, 8.63f); lineTo(2f, 9.24f)
                        lineToRelative(5.46f, 4.73f); lineTo(5.82f, 21f); close()
                    }, fill = SolidColor(Color.Black))
                }.build().also { starIcon = it }) else
                    (starBorderIcon ?: ImageVector.Builder("Filled.StarBorder", 24.dp, 24.dp, 24f, 24f).apply {
                        addPath(pathData = PathData {
                            moveTo(22f, 9.24f); lineToRelative(-7.19f, -0.62f); lineTo(12f, 2f); lineTo(9.19f, 8.63f)
                            lineTo(2f, 9.24f); lineToRelative(5.46f, 4.73f); lineTo(5.82f, 21f); lineTo(12f, 17.27f)
                            lineTo(18.18f, 21f); lineToRelative(-1.63f, -7.03f); lineTo(22f, 9.24f); close()
                            moveTo(12f, 15.4f); lineToRelative(-3.76f, 2.27f); lineToRelative(1f, -4.28f)
                            lineToRelative(-3.32f, -2.88f); lineToRelative(4.38f, -0.38f); lineTo(12f, 6.1f)
                            lineToRelative(1.71f, 4.04f); lineToRelative(4.38f, 0.38f); lineToRelative(-3.32f, 2.88f)
                            lineToRelative(1f, 4.28f); lineTo(12f, 15.4f); close()
                        }, fill = SolidColor(Color.Black))
                    }.build().also { starBorderIcon = it }),
                contentDescription = "Favorite",
                tint = if (fav) theme.accent else theme.text3,
                modifier = Modifier.size(30.dp)
                    .clip(CircleShape)
                    .clickable { store.toggleFavorite(server.id) }
                    .padding(6.dp),
            )
            // Locked rows show a lock in place of the ping glyph, so their latency is never shown.
            if (locked) {
                Icon(
                    lockIcon ?: ImageVector.Builder("Filled.Lock", 24.dp, 24.dp, 24f, 24f).apply {
                        addPath(pathData = PathData {
                            moveTo(18f, 8f); horizontalLineToRelative(-1f); lineTo(17f, 6f)
                            curveToRelative(0f, -2.76f, -2.24f, -5f, -5f, -5f); reflectiveCurveTo(7f, 3.24f, 7f, 6f)
                            verticalLineToRelative(2f); lineTo(6f, 8f); curveToRelative(-1.1f, 0f, -2f, 0.9f, -2f, 2f)
                            verticalLineToRelative(10f); curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f); horizontalLineToRelative(12f)
                            curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f); lineTo(20f, 10f); curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f); close()
                            moveTo(12f, 17f); curveToRelative(-1.1f, 0f, -2f, -0.9f, -2f, -2f); reflectiveCurveToRelative(0.9f, -2f, 2f, -2f)
                            reflectiveCurveToRelative(2f, 0.9f, 2f, 2f); reflectiveCurveToRelative(-0.9f, 2f, -2f, 2f); close()
                            moveTo(15.1f, 8f); lineTo(8.9f, 8f); lineTo(8.9f, 6f); curveToRelative(0f, -1.71f, 1.39f, -3.1f, 3.1f, -3.1f)
                            curveToRelative(1.71f, 0f, 3.1f, 1.39f, 3.1f, 3.1f); verticalLineToRelative(2f); close()
                        }, fill = SolidColor(Color.Black))
                    }.build().also { lockIcon = it },
                    null, tint = theme.text3, modifier = Modifier.size(16.dp),
                )
            } else {
                // The ping may be null here; how that is shown is left to PingGlyph.
                PingGlyph(state.ping(server))
            }
        }
    }
}
