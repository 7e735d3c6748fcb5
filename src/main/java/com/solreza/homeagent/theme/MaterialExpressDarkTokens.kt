/*
 * Holds the Material Express Dark colors as private constant Compose colors and exposes each one
 * through a read-only getter with the same name in lower camel case. Every value is an opaque
 * 0xAARRGGBB literal except the two frost values. Many literals here mirror
 * MaterialExpressLightTokens with their roles swapped, but each file writes its own. The public
 * names follow the Material 3 ColorScheme slots, plus frostBorder and frostGlow.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Material Express Dark. */
object MaterialExpressDarkTokens {
    /**
     * Each container literal in MaterialExpressLightTokens reappears here as the matching
     * on-container color. For example, the light PrimaryContainer is this OnPrimaryContainer.
     */
    private val Primary: Color = Color(0xFFD0BCFF)
    private val OnPrimary: Color = Color(0xFF381E72)
    private val PrimaryContainer: Color = Color(0xFF4F378B)
    private val OnPrimaryContainer: Color = Color(0xFFEADDFF)

    private val Secondary: Color = Color(0xFFCCC2DC)
    private val OnSecondary: Color = Color(0xFF332D41)
    private val SecondaryContainer: Color = Color(0xFF4A4458)
    private val OnSecondaryContainer: Color = Color(0xFFE8DEF8)

    private val Tertiary: Color = Color(0xFFEFB8C8)
    private val OnTertiary: Color = Color(0xFF492532)
    private val TertiaryContainer: Color = Color(0xFF633B48)
    private val OnTertiaryContainer: Color = Color(0xFFFFD8E4)

    /**
     * These error literals differ from the group that AutumnDarkTokens, ClassicDarkTokens and
     * WinterDarkTokens share.
     */
    private val Error: Color = Color(0xFFF2B8B5)
    private val OnError: Color = Color(0xFF601410)
    private val ErrorContainer: Color = Color(0xFF8C1D18)
    private val OnErrorContainer: Color = Color(0xFFF9DEDC)

    /**
     * Background and Surface use the same literal, and so do OnBackground and OnSurface. Each pair
     * is written twice, so both places need the edit.
     */
    private val Background: Color = Color(0xFF141218)
    private val OnBackground: Color = Color(0xFFE6E0E9)

    private val Surface: Color = Color(0xFF141218)
    private val OnSurface: Color = Color(0xFFE6E0E9)

    /**
     * SurfaceVariant and OutlineVariant share this literal, which MaterialExpressLightTokens uses
     * as OnSurfaceVariant.
     */
    private val SurfaceVariant: Color = Color(0xFF49454F)
    private val OnSurfaceVariant: Color = Color(0xFFCAC4D0)

    /**
     * Every RGB channel grows from Lowest to Highest. Unlike the Autumn, Classic and Winter
     * palettes, none of these steps repeats Background.
     */
    private val SurfaceContainerLowest: Color = Color(0xFF0F0D13)
    private val SurfaceContainerLow: Color = Color(0xFF1D1B20)
    private val SurfaceContainer: Color = Color(0xFF211F26)
    private val SurfaceContainerHigh: Color = Color(0xFF2B2930)
    private val SurfaceContainerHighest: Color = Color(0xFF36343B)

    private val Outline: Color = Color(0xFF938F99)
    private val OutlineVariant: Color = Color(0xFF49454F)

    /** Primary at alpha 0x33 and 0x0F, as in the other palettes. */
    private val FrostBorder: Color = Color(0x33D0BCFF)
    /**
     * FrostGlow is a literal copy of Primary's RGB with its own alpha, and it has to be changed
     * together with Primary.
     */
    private val FrostGlow: Color = Color(0x0FD0BCFF)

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
