/*
 * Turns an AppTheme choice into one of two HopTheme palettes and provides it in two ways.
 * LocalTheme serves code that reads the palette's own fields, and a material3 colour scheme and
 * type scale serve stock components. FendeNixTheme reads LocalConfiguration, so on System a change
 * of uiMode that reaches the composition swaps the palette. Every text style is derived from one
 * body style, so text colour always follows the palette.
 */
package app.fendenix.vpn.ui

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.fendenix.vpn.R
import app.fendenix.vpn.data.AppTheme

/*
 * Holds the two fixed palettes, the Inter font family and LocalTheme. All are built once when the
 * file's class loads.
 */

// Dark surfaces are white at 6%, 10% and 9% alpha over the dark background, so they follow
// whatever that background is.
val DarkTheme = HopTheme(
    isDark = true,
    bg = Color(0xFF191323), bg2 = Color(0xFF1F1829),
    card = Color.White.copy(alpha = 0.06f), cardHover = Color.White.copy(alpha = 0.1f),
    border = Color.White.copy(alpha = 0.09f),
    text = Color(0xFFFFF6EE), text2 = Color(0xFFB4A9C0), text3 = Color(0xFF71657D),
    accent = Color(0xFFFF7547), accentHover = Color(0xFFFF916D), ink = Color(0xFF251C37),
    cream = Color(0xFFFFF6EE), tail = Color(0xFFFFB176),
    ok = Color(0xFF6CCB8F), danger = Color(0xFFF26D5B),
)

// Light theme uses full white for cardHover. Its border is a colour also used for text, at 10%
// alpha.
val LightTheme = HopTheme(
    isDark = false,
    bg = Color(0xFFFFF6EE), bg2 = Color(0xFFF8ECDF),
    card = Color.White.copy(alpha = 0.85f), cardHover = Color.White,
    border = Color(0xFF251C37).copy(alpha = 0.1f),
    text = Color(0xFF251C37), text2 = Color(0xFF71657D), text3 = Color(0xFFA99EB3),
    accent = Color(0xFFFF7547), accentHover = Color(0xFFFF916D), ink = Color(0xFF251C37),
    cream = Color(0xFFFFF6EE), tail = Color(0xFFFFB176),
    ok = Color(0xFF2E9E63), danger = Color(0xFFC9432F),
)

// Its default is DarkTheme.
val LocalTheme = staticCompositionLocalOf { DarkTheme }

// All four weights (400, 500, 600, 700) come from the same variable font resource, so adding a
// weight needs no new file.
val Inter = FontFamily(
    Font(R.font.inter_variable, FontWeight.Normal),
    Font(R.font.inter_variable, FontWeight.Medium),
    Font(R.font.inter_variable, FontWeight.SemiBold),
    Font(R.font.inter_variable, FontWeight.Bold),
)

/** Applies the theme chosen by mode around content. */
@Composable
fun FendeNixTheme(mode: AppTheme, content: @Composable () -> Unit) {
    // Any mode other than the three listed throws instead of falling back to a theme.
    val dark = when (mode) {
        // Android reports night mode in uiMode bits 0x30 (48), and 0x20 (32) means night. So
        // System follows the device setting.
        AppTheme.System -> (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        AppTheme.Dark -> true
        AppTheme.Light -> false
    }
    // Both LocalTheme and the material colours come from this one value, so they always describe
    // the same palette.
    val theme = if (dark) DarkTheme else LightTheme
    // Both schemes take the same theme colours; slots the palette lacks keep the material3
    // defaults.
    val colors = if (dark) {
        darkColorScheme(
            primary = theme.accent, onPrimary = theme.ink, secondary = theme.tail,
            background = theme.bg, onBackground = theme.text, surface = theme.bg, onSurface = theme.text,
            surfaceVariant = theme.bg2, onSurfaceVariant = theme.text2, error = theme.danger, outline = theme.border,
        )
    } else {
        lightColorScheme(
            primary = theme.accent, onPrimary = theme.ink, secondary = theme.tail,
            background = theme.bg, onBackground = theme.text, surface = theme.bg, onSurface = theme.text,
            surfaceVariant = theme.bg2, onSurfaceVariant = theme.text2, error = theme.danger, outline = theme.border,
        )
    }
    // Body style carries only the text colour and Inter, and every heading below is derived from it.
    val body = TextStyle(color = theme.text, fontFamily = Inter)
    // LocalTheme is provided outside MaterialTheme, so content sees both. Because the local is
    // static, a new palette recomposes everything under it, not only the code that reads it.
    CompositionLocalProvider(LocalTheme provides theme) {
        // Sizes run 28, 22, 16, 16, 14, 12, 14, 12, 11; a weight is given only where it differs
        // from the body's.
        MaterialTheme(
            colorScheme = colors,
            typography = Typography(
                headlineMedium = body.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold),
                titleLarge = body.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold),
                titleMedium = body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                bodyLarge = body.copy(fontSize = 16.sp),
                bodyMedium = body.copy(fontSize = 14.sp),
                bodySmall = body.copy(fontSize = 12.sp),
                labelLarge = body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                labelMedium = body.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                labelSmall = body.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            ),
            content = content,
        )
    }
}
