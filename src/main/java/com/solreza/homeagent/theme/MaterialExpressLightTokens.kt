/*
 * Holds the Material Express Light colors as private constant Compose colors, and each read-only
 * getter of the same name in lower camel case returns one of them. Every value is an opaque
 * 0xAARRGGBB literal except the two frost values. Several literals also appear in
 * MaterialExpressDarkTokens in other roles, as separate copies. The public names follow the
 * Material 3 ColorScheme slots, plus frostBorder and frostGlow.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Material Express Light. */
object MaterialExpressLightTokens {
    /**
     * OnPrimary, OnSecondary, OnTertiary and OnError are all the same opaque white literal.
     */
    private val Primary: Color = Color(0xFF6750A4)
    private val OnPrimary: Color = Color(0xFFFFFFFF)
    private val PrimaryContainer: Color = Color(0xFFEADDFF)
    private val OnPrimaryContainer: Color = Color(0xFF21005D)

    private val Secondary: Color = Color(0xFF625B71)
    private val OnSecondary: Color = Color(0xFFFFFFFF)
    private val SecondaryContainer: Color = Color(0xFFE8DEF8)
    private val OnSecondaryContainer: Color = Color(0xFF1D192B)

    private val Tertiary: Color = Color(0xFF7D5260)
    private val OnTertiary: Color = Color(0xFFFFFFFF)
    private val TertiaryContainer: Color = Color(0xFFFFD8E4)
    private val OnTertiaryContainer: Color = Color(0xFF31111D)

    private val Error: Color = Color(0xFFB3261E)
    private val OnError: Color = Color(0xFFFFFFFF)
    private val ErrorContainer: Color = Color(0xFFF9DEDC)
    private val OnErrorContainer: Color = Color(0xFF410E0B)

    /**
     * Background equals Surface and OnBackground equals OnSurface, each written as separate
     * literals. OnBackground is also the dark palette's SurfaceContainerLow.
     */
    private val Background: Color = Color(0xFFFEF7FF)
    private val OnBackground: Color = Color(0xFF1D1B20)

    private val Surface: Color = Color(0xFFFEF7FF)
    private val OnSurface: Color = Color(0xFF1D1B20)

    /**
     * OnSurfaceVariant is the literal that the dark palette uses for SurfaceVariant and
     * OutlineVariant.
     */
    private val SurfaceVariant: Color = Color(0xFFE7E0EC)
    private val OnSurfaceVariant: Color = Color(0xFF49454F)

    /**
     * No RGB channel rises from Lowest to Highest, so each step is darker than the one before.
     * Highest also equals the dark palette's OnSurface.
     */
    private val SurfaceContainerLowest: Color = Color(0xFFFFFFFF)
    private val SurfaceContainerLow: Color = Color(0xFFF7F2FA)
    private val SurfaceContainer: Color = Color(0xFFF3EDF7)
    private val SurfaceContainerHigh: Color = Color(0xFFECE6F0)
    private val SurfaceContainerHighest: Color = Color(0xFFE6E0E9)

    /**
     * OutlineVariant is the literal that MaterialExpressDarkTokens uses for OnSurfaceVariant.
     */
    private val Outline: Color = Color(0xFF79747E)
    private val OutlineVariant: Color = Color(0xFFCAC4D0)

    /** Primary at alpha 0x33 and 0x0F, as in the other palettes. */
    private val FrostBorder: Color = Color(0x336750A4)
    /**
     * The frost literals carry Primary's RGB as a copy, so a change to Primary does not reach them
     * unless they are edited too.
     */
    private val FrostGlow: Color = Color(0x0F6750A4)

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
