/*
 * Holds a dark green palette as private Compose colors and exposes each through a same-named
 * read-only public getter. Surfaces and the background are near-black greens while the accent
 * fills are bright. Each on-color inverts its fill, with dark text on bright accents and light
 * text on the dark containers. The container ramp, outlines and translucent frost colors follow
 * the fill pairs. Nothing here changes after the object is first accessed.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Emerald Dark. */
object EmeraldDarkTokens {
    /**
     * As in the light palettes, values are 0xAARRGGBB and FF alpha is opaque; here the accents are
     * the light tones and their on-colors the dark ones.
     */
    private val Primary: Color = Color(0xFF34D399)
    private val OnPrimary: Color = Color(0xFF064E3B)
    private val PrimaryContainer: Color = Color(0xFF065F46)
    private val OnPrimaryContainer: Color = Color(0xFFD1FAE5)

    private val Secondary: Color = Color(0xFF2DD4BF)
    private val OnSecondary: Color = Color(0xFF042F2E)
    private val SecondaryContainer: Color = Color(0xFF115E59)
    private val OnSecondaryContainer: Color = Color(0xFFCCFBF1)

    private val Tertiary: Color = Color(0xFFA3E635)
    private val OnTertiary: Color = Color(0xFF365314)
    private val TertiaryContainer: Color = Color(0xFF3F6212)
    private val OnTertiaryContainer: Color = Color(0xFFECFCCB)

    private val Error: Color = Color(0xFFF87171)
    private val OnError: Color = Color(0xFF450A0A)
    private val ErrorContainer: Color = Color(0xFF7F1D1D)
    private val OnErrorContainer: Color = Color(0xFFFEE2E2)

    private val Background: Color = Color(0xFF041F17)
    private val OnBackground: Color = Color(0xFFECFDF5)

    private val Surface: Color = Color(0xFF082D22)
    private val OnSurface: Color = Color(0xFFECFDF5)

    private val SurfaceVariant: Color = Color(0xFF0F3B2E)
    private val OnSurfaceVariant: Color = Color(0xFF6EE7B7)

    /**
     * The ramp lightens from Lowest 02120E to Highest 175241, the reverse of the light palettes,
     * so higher containers stand out against the darker Background 041F17.
     */
    private val SurfaceContainerLowest: Color = Color(0xFF02120E)
    private val SurfaceContainerLow: Color = Color(0xFF06261D)
    private val SurfaceContainer: Color = Color(0xFF0B3428)
    private val SurfaceContainerHigh: Color = Color(0xFF104234)
    private val SurfaceContainerHighest: Color = Color(0xFF175241)

    /**
     * Outline repeats SurfaceContainerHighest (175241) and OutlineVariant repeats SurfaceContainer
     * (0B3428), so these borders vanish when drawn on those containers.
     */
    private val Outline: Color = Color(0xFF175241)
    private val OutlineVariant: Color = Color(0xFF0B3428)

    /**
     * Both frost colors reuse Primary's RGB 34D399. The border alpha 0x33 is about 20 percent, and
     * the glow alpha 0x1A is 26/255, about 10 percent, stronger than the 0x0F glow of the light
     * palettes.
     */
    private val FrostBorder: Color = Color(0x3334D399)
    private val FrostGlow: Color = Color(0x1A34D399)

    /**
     * Getters return the private values on each read; the public names match the other token
     * objects, so code written against one set of names reads any of them.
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
