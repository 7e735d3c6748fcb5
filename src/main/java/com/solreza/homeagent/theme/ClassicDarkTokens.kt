/*
 * Holds the Classic Dark colors as private constant Compose colors and returns each one from a
 * read-only getter with the same name in lower camel case. Every value is an opaque 0xAARRGGBB
 * literal except the two frost values. Several literals are the same as ones in WinterDarkTokens,
 * but they are copies: editing one palette leaves the other as it was. The public names follow the
 * Material 3 ColorScheme slots, plus frostBorder and frostGlow.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Classic Dark. */
object ClassicDarkTokens {
    /**
     * Primary and OnPrimary are the same literals as Secondary and OnSecondary in
     * WinterDarkTokens. Tertiary equals Winter Dark's Primary, and TertiaryContainer equals
     * WinterLightTokens' Primary.
     */
    private val Primary: Color = Color(0xFFA5B4FC)
    private val OnPrimary: Color = Color(0xFF1E1B4B)
    private val PrimaryContainer: Color = Color(0xFF3730A3)
    private val OnPrimaryContainer: Color = Color(0xFFE0E7FF)

    private val Secondary: Color = Color(0xFFC4B5FD)
    private val OnSecondary: Color = Color(0xFF2E1065)
    private val SecondaryContainer: Color = Color(0xFF5B21B6)
    private val OnSecondaryContainer: Color = Color(0xFFEDE9FE)

    private val Tertiary: Color = Color(0xFF7DD3FC)
    private val OnTertiary: Color = Color(0xFF082F49)
    private val TertiaryContainer: Color = Color(0xFF0369A1)
    private val OnTertiaryContainer: Color = Color(0xFFE0F2FE)

    /**
     * The error group is the same four literals that AutumnDarkTokens and WinterDarkTokens use.
     */
    private val Error: Color = Color(0xFFF87171)
    private val OnError: Color = Color(0xFF450A0A)
    private val ErrorContainer: Color = Color(0xFF7F1D1D)
    private val OnErrorContainer: Color = Color(0xFFFEE2E2)

    /**
     * Background equals SurfaceContainerLow and Surface equals SurfaceContainer. OnBackground
     * equals OnSurface.
     */
    private val Background: Color = Color(0xFF0F172A)
    private val OnBackground: Color = Color(0xFFE2E8F0)

    private val Surface: Color = Color(0xFF1E293B)
    private val OnSurface: Color = Color(0xFFE2E8F0)

    /**
     * This single literal is used three times: as SurfaceVariant, SurfaceContainerHighest and
     * OutlineVariant.
     */
    private val SurfaceVariant: Color = Color(0xFF334155)
    private val OnSurfaceVariant: Color = Color(0xFFCBD5E1)

    /**
     * Every RGB channel grows from Lowest to Highest. The top three steps and Outline are the same
     * literals as in WinterDarkTokens.
     */
    private val SurfaceContainerLowest: Color = Color(0xFF0B1120)
    private val SurfaceContainerLow: Color = Color(0xFF0F172A)
    private val SurfaceContainer: Color = Color(0xFF1E293B)
    private val SurfaceContainerHigh: Color = Color(0xFF273449)
    private val SurfaceContainerHighest: Color = Color(0xFF334155)

    private val Outline: Color = Color(0xFF475569)
    private val OutlineVariant: Color = Color(0xFF334155)

    /** Primary at alpha 0x33 and 0x0F, as in the other palettes. */
    private val FrostBorder: Color = Color(0x33A5B4FC)
    /**
     * Like FrostBorder, FrostGlow is a literal copy of Primary's RGB. It does not follow edits to
     * Primary.
     */
    private val FrostGlow: Color = Color(0x0FA5B4FC)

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
