package app.fendenix.vpn.ui

import androidx.compose.ui.graphics.Color

/** Die Farben eines Themes, hell oder dunkel. */
data class HopTheme(
    val isDark: Boolean,
    val bg: Color, val bg2: Color,
    val card: Color, val cardHover: Color,
    val border: Color,
    val text: Color, val text2: Color, val text3: Color,
    val accent: Color, val accentHover: Color, val ink: Color, val cream: Color, val tail: Color,
    val ok: Color, val danger: Color,
)
