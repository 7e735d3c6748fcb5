/*
 * Holds the Winter Light colors as private constant Compose colors and returns each one from a
 * read-only getter with the same name in lower camel case. Every value is an opaque 0xAARRGGBB
 * literal except the two frost values. Values that appear more than once are written out each time
 * rather than referenced. The public names follow the Material 3 ColorScheme slots, plus
 * frostBorder and frostGlow.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Winter Light. */
object WinterLightTokens {
    /**
     * Primary is the literal that ClassicDarkTokens uses for TertiaryContainer. The four main On
     * colors are all opaque white.
     */
    private val Primary: Color = Color(0xFF0369A1)
    private val OnPrimary: Color = Color(0xFFFFFFFF)
    private val PrimaryContainer: Color = Color(0xFFE0F2FE)
    private val OnPrimaryContainer: Color = Color(0xFF0C4A6E)

    private val Secondary: Color = Color(0xFF4F46E5)
    private val OnSecondary: Color = Color(0xFFFFFFFF)
    private val SecondaryContainer: Color = Color(0xFFE0E7FF)
    private val OnSecondaryContainer: Color = Color(0xFF3730A3)

    private val Tertiary: Color = Color(0xFF0F766E)
    private val OnTertiary: Color = Color(0xFFFFFFFF)
    private val TertiaryContainer: Color = Color(0xFFCCFBF1)
    private val OnTertiaryContainer: Color = Color(0xFF134E4A)

    /**
     * These error literals are the same as in AutumnLightTokens.
     */
    private val Error: Color = Color(0xFFDC2626)
    private val OnError: Color = Color(0xFFFFFFFF)
    private val ErrorContainer: Color = Color(0xFFFEE2E2)
    private val OnErrorContainer: Color = Color(0xFF991B1B)

    /**
     * Background repeats SurfaceContainerLow and Surface repeats SurfaceContainerLowest.
     * OnBackground and OnSurface share WinterDarkTokens' Background.
     */
    private val Background: Color = Color(0xFFF0F7FF)
    private val OnBackground: Color = Color(0xFF0B1220)

    private val Surface: Color = Color(0xFFFFFFFF)
    private val OnSurface: Color = Color(0xFF0B1220)

    private val SurfaceVariant: Color = Color(0xFFE6F0FA)
    private val OnSurfaceVariant: Color = Color(0xFF475569)

    /**
     * No RGB channel rises from Lowest to Highest, so each step is darker than the one before.
     * SurfaceContainer is also SurfaceVariant.
     */
    private val SurfaceContainerLowest: Color = Color(0xFFFFFFFF)
    private val SurfaceContainerLow: Color = Color(0xFFF0F7FF)
    private val SurfaceContainer: Color = Color(0xFFE6F0FA)
    private val SurfaceContainerHigh: Color = Color(0xFFD6E4F2)
    private val SurfaceContainerHighest: Color = Color(0xFFBFD3E6)

    /**
     * Both outline colors reuse surface steps: Outline is the SurfaceContainerHighest literal, and
     * OutlineVariant is the SurfaceContainerHigh literal.
     */
    private val Outline: Color = Color(0xFFBFD3E6)
    private val OutlineVariant: Color = Color(0xFFD6E4F2)

    /** Primary at alpha 0x33 and 0x0F, as in the other palettes. */
    private val FrostBorder: Color = Color(0x330369A1)
    /**
     * The frost literals repeat Primary's RGB, so a new Primary needs both of them edited as well.
     */
    private val FrostGlow: Color = Color(0x0F0369A1)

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
