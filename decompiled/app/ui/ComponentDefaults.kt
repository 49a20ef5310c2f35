/*
 * Supplies default sizes, colors and shapes for items shown side by side in a group. resolveColors
 * builds a full default ItemColors set from the theme the first time it runs, stores it on the
 * ThemeColors object, and then returns a new set in which each caller color replaces its default.
 * resolveShape takes the token shape and swaps the corners that face a neighbouring item.
 */
package app.ui

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.graphics.Shape

val MinWidth: Float = r0.m_2.g
val MinHeight: Float = r0.m_2.l
val DefaultShape: u.p0_2 = PaddingDefaults.contentPadding

/**
 * Builds the item colors; a color equal to 16L is replaced by the default one.
 * The defaults are built once and cached on the theme colors.
 */
fun resolveColors(
    containerColor: Long,
    contentColor: Long,
    disabledContainerColor: Long,
    disabledContentColor: Long,
    borderColor: Long,
    disabledBorderColor: Long,
    composer: s0.s_2,
): ItemColors {
    val disabledShadowColor = l1.r_2.g
    val shadowColor = l1.r_2.g
    val themeColors = composer.j(ThemeColorLookup.localThemeColors) as ThemeColors
    var colors = themeColors.cachedItemColors
    if (colors == null) {
        val baseToken = r0.m_2.h
        val outlineToken = r0.m_2.f
        val clearColor = l1.r_2.f
        val disabledToken = r0.m_2.b
        val disabledAlpha = r0.m_2.c
        val disabledOutlineAlpha = r0.m_2.d
        // Each disabled entry applies disabledAlpha to the disabledToken color, or
        // disabledOutlineAlpha to the outline color, through l1.r_2.b. outlineToken also feeds the
        // third and sixth entries, and baseToken feeds the first and seventh.
        val created = ItemColors(
            ThemeColorLookup.fromToken(themeColors, baseToken),
            ThemeColorLookup.fromToken(themeColors, r0.m_2.i),
            ThemeColorLookup.fromToken(themeColors, outlineToken),
            clearColor,
            ThemeColorLookup.fromToken(themeColors, r0.m_2.k),
            ThemeColorLookup.fromToken(themeColors, outlineToken),
            ThemeColorLookup.fromToken(themeColors, baseToken),
            l1.r_2.b(ThemeColorLookup.fromToken(themeColors, disabledToken), disabledAlpha),
            l1.r_2.b(ThemeColorLookup.fromToken(themeColors, outlineToken), disabledOutlineAlpha),
            clearColor,
            l1.r_2.b(ThemeColorLookup.fromToken(themeColors, disabledToken), disabledAlpha),
            l1.r_2.b(ThemeColorLookup.fromToken(themeColors, outlineToken), disabledOutlineAlpha),
        )
        themeColors.cachedItemColors = created
        colors = created
    }
    // Each slot falls back to the cached default on its own, so passing 16L for contentColor alone
    // keeps the other five caller colors. The last six slots take no caller arguments: they check
    // the two local shadow values against 16L, alternating disabledShadowColor and shadowColor.
    return ItemColors(
        if (containerColor != 16L) containerColor else colors.containerColor,
        if (contentColor != 16L) contentColor else colors.contentColor,
        if (disabledContainerColor != 16L) disabledContainerColor else colors.disabledContainerColor,
        if (disabledContentColor != 16L) disabledContentColor else colors.disabledContentColor,
        if (borderColor != 16L) borderColor else colors.borderColor,
        if (disabledBorderColor != 16L) disabledBorderColor else colors.disabledBorderColor,
        if (disabledShadowColor != 16L) disabledShadowColor else colors.containerShadowColor,
        if (shadowColor != 16L) shadowColor else colors.disabledContainerShadowColor,
        if (disabledShadowColor != 16L) disabledShadowColor else colors.selectedContainerShadowColor,
        if (shadowColor != 16L) shadowColor else colors.disabledSelectedContainerShadowColor,
        if (disabledShadowColor != 16L) disabledShadowColor else colors.focusedContainerShadowColor,
        if (shadowColor != 16L) shadowColor else colors.hoveredContainerShadowColor,
    )
}

/** Shape of the item at [index] of [size]: inner corners become [ShapeCorners.innerCorner]. */
fun resolveShape(index: Int, size: Int, composer: s0.s_2): Shape {
    // The cast needs the token to resolve to a corner-based shape, because copy on its corners is
    // used below.
    val shape = ShapeResolver.resolve(r0.m_2.j, composer) as CornerBasedShape
    // A single item keeps all four corners. For size 3, index 0 gets inner end corners, index 2
    // gets inner start corners, and index 1 falls to the else branch. An index outside 0 until
    // size also lands there.
    return if (size == 1) shape else when (index) {
        0 -> shape.copy(topEnd = ShapeCorners.innerCorner, bottomEnd = ShapeCorners.innerCorner)
        (size - 1) -> shape.copy(topStart = ShapeCorners.innerCorner, bottomStart = ShapeCorners.innerCorner)
        else -> l1.n_2.a_3
    }
}
