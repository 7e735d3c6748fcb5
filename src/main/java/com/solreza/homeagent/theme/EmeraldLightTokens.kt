/*
 * Holds a light green palette as private Compose colors, each exposed read-only through a
 * same-named public getter. Accent fills are saturated greens with white on-colors, and the
 * containers are pale greens with dark green text. A surface ramp, outlines and two translucent
 * frost colors derived from Primary complete the set. The values are constant and need no
 * initialization order.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Emerald Light. */
object EmeraldLightTokens {
    private val Primary: Color = Color(0xFF059669)
    private val OnPrimary: Color = Color(0xFFFFFFFF)
    private val PrimaryContainer: Color = Color(0xFFD1FAE5)
    private val OnPrimaryContainer: Color = Color(0xFF065F46)

    private val Secondary: Color = Color(0xFF0D9488)
    private val OnSecondary: Color = Color(0xFFFFFFFF)
    private val SecondaryContainer: Color = Color(0xFFCCFBF1)
    private val OnSecondaryContainer: Color = Color(0xFF115E59)

    private val Tertiary: Color = Color(0xFF65A30D)
    private val OnTertiary: Color = Color(0xFFFFFFFF)
    private val TertiaryContainer: Color = Color(0xFFECFCCB)
    private val OnTertiaryContainer: Color = Color(0xFF365314)

    /**
     * This error group has the same four values as in ClassicLightTokens, so error states look
     * identical in both light palettes.
     */
    private val Error: Color = Color(0xFFDC2626)
    private val OnError: Color = Color(0xFFFFFFFF)
    private val ErrorContainer: Color = Color(0xFFFEE2E2)
    private val OnErrorContainer: Color = Color(0xFF991B1B)

    private val Background: Color = Color(0xFFF0FDF4)
    private val OnBackground: Color = Color(0xFF064E3B)

    private val Surface: Color = Color(0xFFFFFFFF)
    private val OnSurface: Color = Color(0xFF064E3B)

    private val SurfaceVariant: Color = Color(0xFFDCFCE7)
    private val OnSurfaceVariant: Color = Color(0xFF166534)

    /**
     * The ramp darkens from Lowest to Highest. Lowest repeats Surface (FFFFFF) and Low repeats
     * Background (F0FDF4), so edit those pairs together.
     */
    private val SurfaceContainerLowest: Color = Color(0xFFFFFFFF)
    private val SurfaceContainerLow: Color = Color(0xFFF0FDF4)
    private val SurfaceContainer: Color = Color(0xFFE1F9EB)
    private val SurfaceContainerHigh: Color = Color(0xFFCEF2DC)
    private val SurfaceContainerHighest: Color = Color(0xFFBBF7D0)

    /**
     * OutlineVariant equals SurfaceContainerHighest (BBF7D0), while Outline 86EFAC is darker, so
     * only Outline contrasts with the top container.
     */
    private val Outline: Color = Color(0xFF86EFAC)
    private val OutlineVariant: Color = Color(0xFFBBF7D0)

    /**
     * Both frost colors reuse Primary's RGB 059669, at alpha 0x33 (about 20 percent) and 0x0F
     * (about 6 percent).
     */
    private val FrostBorder: Color = Color(0x33059669)
    private val FrostGlow: Color = Color(0x0F059669)

    /**
     * Each getter returns its private constant with no stored field, keeping the palette read-only
     * behind the same public names as the other token objects.
     */
    val primary: Color get() = Primary
    val onPrimary: Color get() = OnPrimary
    val primaryContainer: Color get() = PrimaryContainer
    val onPrimaryContainer: Color get() = OnPrimaryContainer

    val secondary: Color get() = Secondary
    val onSecondary: Color get() = OnSecondary
    val secondaryContainer: Color get() = SecondaryContainer
    val onSecondaryContainer: Color get() = OnSecondaryContainer

    val tertiary: Color get() = Tertiary
    val onTertiary: Color get() = OnTertiary
    val tertiaryContainer: Color get() = TertiaryContainer
    val onTertiaryContainer: Color get() = OnTertiaryContainer

    val error: Color get() = Error
    val onError: Color get() = OnError
    val errorContainer: Color get() = ErrorContainer
    val onErrorContainer: Color get() = OnErrorContainer

    val background: Color get() = Background
    val onBackground: Color get() = OnBackground

    val surface: Color get() = Surface
    val onSurface: Color get() = OnSurface
    val surfaceVariant: Color get() = SurfaceVariant
    val onSurfaceVariant: Color get() = OnSurfaceVariant
    val surfaceContainerLowest: Color get() = SurfaceContainerLowest
    val surfaceContainerLow: Color get() = SurfaceContainerLow
    val surfaceContainer: Color get() = SurfaceContainer
    val surfaceContainerHigh: Color get() = SurfaceContainerHigh
    val surfaceContainerHighest: Color get() = SurfaceContainerHighest

    val outline: Color get() = Outline
    val outlineVariant: Color get() = OutlineVariant
    val frostBorder: Color get() = FrostBorder
    val frostGlow: Color get() = FrostGlow
}
