/*
 * Shared Compose building blocks for the app's screens: bundled SVG assets, brand marks, flags, a
 * sparkline, ping bars, buttons, labels, a toast, the top bar with its plan pill, and a card
 * modifier. AssetSvg loads every image for Flag, FoxHead and FoxSymbol, and tints it when a colour
 * is given. FoxHop moves a FoxSymbol along keyframes that hopPose interpolates. TopBar holds
 * TrialPill, which reads the AppStore state and opens the Account page on tap. Colours come from
 * LocalTheme, so these pieces follow the light and dark palettes.
 */
package app.fendenix.vpn.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.data.Page
import app.fendenix.vpn.data.Plan
import app.fendenix.vpn.data.pluralDays
import coil3.compose.AsyncImage

/**
 * Cross-screen building blocks.
 */

/** Renders a bundled SVG asset through Coil's shared image loader. */
@Composable
fun AssetSvg(
    path: String,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    contentDescription: String? = null,
) {
    AsyncImage(
        model = "file:///android_asset/$path",
        contentDescription = contentDescription,
        modifier = modifier,
        colorFilter = tint?.let { ColorFilter.tint(it) },
        contentScale = ContentScale.Fit,
    )
}

/** ISO country flag from its SVG. */
@Composable
fun Flag(code: String, size: Dp = 28.dp) {
    // The code is lowercased to form the file name, so "DE" and "de" both load flags/de.svg. The
    // white rim is stronger on light themes (0.35 alpha) than on dark ones (0.14).
    val t = LocalTheme.current
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(t.cardHover)
            .border(1.dp, Color.White.copy(alpha = if (t.isDark) 0.14f else 0.35f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        AssetSvg(path = "flags/${code.lowercase()}.svg", modifier = Modifier.size(size), contentDescription = code)
    }
}

/**
 * Mark-only fox head. Full-colour by default; pass [tint] to render the
 * monochrome variant in that colour.
 */
@Composable
fun FoxHead(size: Dp = 24.dp, tint: Color? = null) {
    // A tint switches to the monochrome asset. Tinting the full-colour file would flatten all of
    // its colours into one.
    if (tint != null) {
        AssetSvg("brand/fox-head-monochrome.svg", Modifier.size(size), tint = tint)
    } else {
        AssetSvg("brand/fox-head.svg", Modifier.size(size))
    }
}

/**
 * Fox symbol over a ground shadow that hops: once for each new [trigger] value,
 * or continuously while [looping] is set.
 */
@Composable
fun FoxHop(size: Dp, color: Color, looping: Boolean = false, trigger: Int = 0, tint: Color? = null) {
    // Keyframe offsets are in a 400-unit space scaled to the mark's size. For size 80.dp, unit is
    // 0.2, so the −37 peak in hopY lifts the fox by 7.4dp.
    val unit = size.value / 400f
    val once = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // A single hop plays only for a positive trigger that has not been shown yet.
        if (trigger <= 0) return@LaunchedEffect
        // HopMemory.shown is stored outside this composable. A trigger value that has already
        // played is skipped even when this FoxHop is composed again.
        if (trigger == HopMemory.shown) return@LaunchedEffect
        HopMemory.shown = trigger
        // A new trigger restarts the LaunchedEffect and cancels any running hop. Snapping to 0
        // makes the new hop start from the rest pose instead of mid-air.
        once.snapTo(0f)
        once.animateTo(1f, tween(1800, easing = LinearEasing))
    }
    val loop = rememberInfiniteTransition()
    val loopT by loop.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
    )
    val pose = hopPose(if (looping) loopT else once.value)
    val density = LocalDensity.current
    // The box is 1.1 × size wide and 0.795 × size tall, with content aligned to the bottom centre.
    // The shadow sits on the floor and the fox stands just above it.
    Box(
        modifier = Modifier
            .width(size * 1.1f)
            .height(size * 0.12f + size * 0.675f),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The shadow is never thinner than 3dp, so it stays visible on small marks. Its scale and
        // alpha follow the pose, so it shrinks and fades while the fox is in the air.
        Box(
            Modifier
                .width(size * 0.5f)
                .height(maxOf(3.dp, size * 0.03f))
                .scale(pose.shadowScale)
                .background(color.copy(alpha = pose.shadowAlpha * 0.5f), CircleShape),
        )
        Box(
            modifier = Modifier
                .padding(bottom = size * 0.05f)
                .offset {
                    // The offset is computed in the layout phase from the current pose. Negative y
                    // moves the fox up; x and y are converted from keyframe units to dp, then
                    // rounded to pixels.
                    IntOffset(
                        with(density) { (pose.x * unit).dp.roundToPx() },
                        with(density) { (pose.y * unit).dp.roundToPx() },
                    )
                }
                .rotate(pose.rot),
        ) { FoxSymbol(size = size, tint = tint) }
    }
}

/** Fox symbol mark; with [tint] the white variant is drawn in that colour. */
@Composable
fun FoxSymbol(size: Dp, tint: Color? = null) {
    // The width sets the size and aspectRatio(1f) makes it square, so both asset variants take the
    // same box.
    val modifier = Modifier.width(size).aspectRatio(1f)
    if (tint != null) {
        AssetSvg("brand/fox-symbol-white.svg", modifier, tint = tint)
    } else {
        AssetSvg("brand/fox-symbol-dark-bg.svg", modifier)
    }
}

/** Tiny polyline sparkline over a data-points series. */
@Composable
fun MiniSparkline(values: List<Float>, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // At least two points are required. With one point, stepX would divide by zero, and max()
        // throws on an empty list.
        if (values.size < 2) return@Canvas
        // The scale ceiling is never below 1, so small series are not stretched to full height.
        // The line runs from height−1 for 0 up to y=3 for the peak. With height 40 and max 1,
        // v=0.5 gives y = 39 − 36 × 0.5 = 21.
        val max = maxOf(values.max(), 1f)
        val stepX = size.width / (values.size - 1)
        val path = androidx.compose.ui.graphics.Path()
        values.forEachIndexed { i, v ->
            val x = i * stepX
            val y = size.height - 1 - (size.height - 4) * (v / max)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(
            path,
            color,
            style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** 3-bar ping indicator with an optional latency label; filled bars by latency quality. Adapts to light/dark + a tint. */
@Composable
fun PingGlyph(ms: Int?, active: Boolean = true, tint: Color? = null) {
    val t = LocalTheme.current
    // Latency maps to filled bars: null gives 0, 45 ms gives 3, 90 ms gives 2, and 200 ms gives 1.
    val bars = when {
        ms == null -> 0
        ms < 60 -> 3
        ms < 120 -> 2
        else -> 1
    }
    // A tint overrides both theme colours. Unlit bars then use the tint at 30% alpha instead of
    // the border colour.
    val on = tint ?: t.text2
    val off = tint?.copy(alpha = 0.30f) ?: t.border
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Bars are 5, 8 and 11dp tall and bottom-aligned. Bar i is lit when i < bars.
            repeat(3) { i ->
                Box(
                    Modifier
                        .width(3.dp)
                        .height((5 + i * 3).dp)
                        .background(if (i < bars) on else off, RoundedCornerShape(1.dp)),
                )
            }
        }
        // The fixed 52dp width keeps labels right-aligned in a column across rows. "…" shows while
        // no latency is known.
        if (active) Text(
            text = ms?.let { "$it ms" } ?: "…",
            modifier = Modifier.width(52.dp),
            color = tint?.copy(alpha = 0.8f) ?: t.text3,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Pill-shaped accent button. When disabled, its background fades to 40% and clicks are ignored.
 * compact shrinks the padding and the font for tight layouts.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    val t = LocalTheme.current
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (!enabled) t.accent.copy(alpha = 0.4f) else t.accent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(
                horizontal = if (compact) 18.dp else 32.dp,
                vertical = if (compact) 10.dp else 15.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = t.ink, fontSize = if (compact) 14.sp else 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Text is uppercased and kept to one line. strong gives a smaller 9sp size with tighter letter
 * spacing.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, strong: Boolean = false) {
    val t = LocalTheme.current
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = t.text3,
        fontSize = if (strong) 9.sp else 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = if (strong) 0.6.sp else 1.sp,
        maxLines = 1,
    )
}

/** Sliding notice; keeps showing the last message while it animates out. */
@Composable
fun ToastHost(message: String?, modifier: Modifier = Modifier) {
    val t = LocalTheme.current
    // last keeps the most recent non-null message. It is updated during composition, so when
    // message turns null the exit animation still shows the old text instead of an empty pill.
    var last by remember { mutableStateOf(message ?: "") }
    if (message != null) last = message
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        Box(
            Modifier
                .padding(horizontal = 24.dp)
                .clip(CircleShape)
                .background(if (t.isDark) Color(0xFF2C2240) else Color.White)
                .border(1.dp, t.border, CircleShape)
                .padding(horizontal = 16.dp, vertical = 11.dp),
        ) {
            Text(
                last,
                color = t.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** BrandBar: fox + wordmark + VPN badge, and the trial pill. */
@Composable
fun TopBar(store: AppStore) {
    val t = LocalTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FoxHead(size = 28.dp)
        Text("FendeNix", color = t.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(
            "VPN",
            modifier = Modifier.padding(bottom = 7.dp),
            color = t.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // The weighted spacer takes the free width and pushes TrialPill to the right edge.
        Spacer(Modifier.weight(1f))
        TrialPill(store)
    }
}

@Composable
fun TrialPill(store: AppStore) {
    val t = LocalTheme.current
    // collectAsState recomposes the pill whenever the store's state flow emits, so the plan label
    // and ring stay current.
    val state by store.state.collectAsState()
    val compact = isCompact()
    val days = state.trialDaysLeft
    // Premium shows a full ring and Free an empty one. Trial fills days/30, so 12 days gives 0.4,
    // a 144° arc. With 3 or fewer days the colour switches to danger. On compact screens the
    // "Premium ·" prefix is dropped.
    val (label, color, frac) = when (state.effectivePlan) {
        Plan.premium -> Triple("Premium", t.accent, 1f)
        Plan.free -> Triple("Free", t.text2, 0f)
        Plan.trial -> Triple(
            first = if (compact) pluralDays(days) else "Premium · ${pluralDays(days)}",
            second = if (days > 3) t.accent else t.danger,
            third = days / 30f,
        )
    }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = if (t.isDark) 0.12f else 0.10f))
            .border(1.dp, color.copy(alpha = 0.3f), CircleShape)
            .clickable { store.setPage(Page.Account) }
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Canvas(Modifier.size(14.dp)) {
            // A faint full track is drawn first, then the progress arc from −90° (12 o'clock)
            // clockwise over it.
            drawArc(color.copy(alpha = 0.25f), 0f, 360f, false, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
            drawArc(color, -90f, 360f * frac, false, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
        }
        Text(
            label,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Card surface: background and border in [radius] corners, then inner [padding]. */
@Composable
fun Modifier.card(padding: Dp = 16.dp, radius: Dp = 22.dp): Modifier {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(radius)
    // Background and border come before padding, so the padding is inside the bordered surface
    // rather than around it.
    return background(t.card, shape)
        .border(1.dp, t.border, shape)
        .padding(padding)
}

/** True on narrow screens (under 360dp wide). */
@Composable
fun isCompact(): Boolean = LocalConfiguration.current.screenWidthDp < 360

/* ---- official mark motion: normal sized mark, small definite hop ---- */
private val hopTimes = floatArrayOf(0f, 0.12f, 0.24f, 0.50f, 0.72f, 0.84f, 1f)
/**
 * Each array has one value per hopTimes entry, at the same index. x and y are in 400-unit space,
 * rot is in degrees, and shadow values are a scale and an alpha. At t=0.50 the fox peaks at y −37,
 * while the shadow shrinks to 0.62 and fades to 0.10.
 */
private val hopX = floatArrayOf(0f, 0f, -5f, 8f, 5f, 0f, 0f)
private val hopY = floatArrayOf(0f, 0f, 5f, -37f, -15f, 3f, 0f)
private val hopRot = floatArrayOf(0f, 0f, -3f, -6f, 2f, 0f, 0f)
private val hopShadow = floatArrayOf(1f, 1f, 1.08f, 0.62f, 0.82f, 1.08f, 1f)
private val hopShadowA = floatArrayOf(0.22f, 0.22f, 0.28f, 0.10f, 0.17f, 0.28f, 0.22f)

private data class HopPose(val x: Float, val y: Float, val rot: Float, val shadowScale: Float, val shadowAlpha: Float)

/** Interpolates the keyframes around [rawT] with smoothstep easing. */
private fun hopPose(rawT: Float): HopPose {
    // Clamping keeps out-of-range animation values on the first or last pose.
    val t = rawT.coerceIn(0f, 1f)
    var i = 0
    // The loop finds the segment around t, and i stops at the last segment (index 5). For t=0.6:
    // 0.6 > 0.12, 0.24 and 0.50, but not 0.72, so i=3, which is the segment 0.50–0.72.
    while (i < hopTimes.size - 2 && t > hopTimes[i + 1]) i++
    val span = hopTimes[i + 1] - hopTimes[i]
    // A zero-length segment would divide by zero, so it is treated as its start.
    val local = if (span <= 0f) 0f else ((t - hopTimes[i]) / span).coerceIn(0f, 1f)
    // Smoothstep eases in and out at every keyframe. Continuing t=0.6: local ≈ 0.455, so f ≈
    // 0.432.
    val f = local * local * (3f - 2f * local)
    // lerp uses the segment index i and eased fraction f from above. For y at t=0.6: −37 + 22 ×
    // 0.432 ≈ −27.5 units.
    fun lerp(values: FloatArray): Float = values[i] + (values[i + 1] - values[i]) * f
    return HopPose(lerp(hopX), lerp(hopY), lerp(hopRot), lerp(hopShadow), lerp(hopShadowA))
}
