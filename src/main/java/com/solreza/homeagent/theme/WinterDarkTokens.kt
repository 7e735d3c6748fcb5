/*
 * Holds the Winter Dark colors as private constant Compose colors and exposes each one through a
 * read-only getter with the same name in lower camel case. Every value is an opaque 0xAARRGGBB
 * literal except the two frost values. Several literals are shared by value with ClassicDarkTokens
 * and WinterLightTokens, but nothing links them, so an edit here changes only this palette. The
 * public names follow the Material 3 ColorScheme slots, plus frostBorder and frostGlow.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Winter Dark. */
object WinterDarkTokens {
    /**
     * Primary and OnPrimaryContainer reappear in ClassicDarkTokens as Tertiary and
     * OnTertiaryContainer. Secondary, OnSecondary and OnSecondaryContainer repeat Classic Dark's
     * Primary, OnPrimary and OnPrimaryContainer.
     */
    private val Primary: Color = Color(0xFF7DD3FC)
    private val OnPrimary: Color = Color(0xFF0C2A3E)
    private val PrimaryContainer: Color = Color(0xFF0E4A6E)
    private val OnPrimaryContainer: Color = Color(0xFFE0F2FE)

    private val Secondary: Color = Color(0xFFA5B4FC)
    private val OnSecondary: Color = Color(0xFF1E1B4B)
    private val SecondaryContainer: Color = Color(0xFF312E81)
    private val OnSecondaryContainer: Color = Color(0xFFE0E7FF)

    private val Tertiary: Color = Color(0xFF99F6E4)
    private val OnTertiary: Color = Color(0xFF042F2E)
    private val TertiaryContainer: Color = Color(0xFF115E59)
    private val OnTertiaryContainer: Color = Color(0xFFCCFBF1)

    /**
     * This is the same error group as in AutumnDarkTokens and ClassicDarkTokens, kept as a
     * separate copy.
     */
    private val Error: Color = Color(0xFFF87171)
    private val OnError: Color = Color(0xFF450A0A)
    private val ErrorContainer: Color = Color(0xFF7F1D1D)
    private val OnErrorContainer: Color = Color(0xFFFEE2E2)

    /**
     * Background is the literal that WinterLightTokens uses for OnBackground and OnSurface. It
     * also repeats SurfaceContainerLow below.
     */
    private val Background: Color = Color(0xFF0B1220)
    private val OnBackground: Color = Color(0xFFE2E8F0)

    private val Surface: Color = Color(0xFF111A2E)
    private val OnSurface: Color = Color(0xFFE2E8F0)

    /**
     * SurfaceVariant equals SurfaceContainer below.
     */
    private val SurfaceVariant: Color = Color(0xFF1E293B)
    private val OnSurfaceVariant: Color = Color(0xFF94A3B8)

    /**
     * Every RGB channel grows from Lowest to Highest. Highest also serves as OutlineVariant, and
     * the top three steps match ClassicDarkTokens.
     */
    private val SurfaceContainerLowest: Color = Color(0xFF070D18)
    private val SurfaceContainerLow: Color = Color(0xFF0B1220)
    private val SurfaceContainer: Color = Color(0xFF1E293B)
    private val SurfaceContainerHigh: Color = Color(0xFF273449)
    private val SurfaceContainerHighest: Color = Color(0xFF334155)

    private val Outline: Color = Color(0xFF475569)
    private val OutlineVariant: Color = Color(0xFF334155)

    /** Primary at alpha 0x33 and 0x0F, as in the other palettes. */
    private val FrostBorder: Color = Color(0x337DD3FC)
    /**
     * FrostGlow copies Primary's RGB as a literal, so it stays on the old color if only Primary is
     * changed.
     */
    private val FrostGlow: Color = Color(0x0F7DD3FC)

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
