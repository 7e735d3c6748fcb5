/*
 * Holds the Autumn Light colors as private constant Compose colors, and each public getter of the
 * same name in lower camel case returns one of them. All are opaque 0xAARRGGBB literals except the
 * two frost values. None is derived from another, so a value that is used twice is written twice
 * and has to be changed in each place. The public names follow the Material 3 ColorScheme slots,
 * plus frostBorder and frostGlow.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Autumn Light. */
object AutumnLightTokens {
    /**
     * Each container literal in this file is the on-container literal of AutumnDarkTokens. For
     * example, this PrimaryContainer is Autumn Dark's OnPrimaryContainer. The four main On colors
     * here are all opaque white.
     */
    private val Primary: Color = Color(0xFFC2410C)
    private val OnPrimary: Color = Color(0xFFFFFFFF)
    private val PrimaryContainer: Color = Color(0xFFFFEDD5)
    private val OnPrimaryContainer: Color = Color(0xFF7C2D12)

    private val Secondary: Color = Color(0xFFB45309)
    private val OnSecondary: Color = Color(0xFFFFFFFF)
    private val SecondaryContainer: Color = Color(0xFFFEF3C7)
    private val OnSecondaryContainer: Color = Color(0xFF78350F)

    private val Tertiary: Color = Color(0xFF9F1239)
    private val OnTertiary: Color = Color(0xFFFFFFFF)
    private val TertiaryContainer: Color = Color(0xFFFFE4E6)
    private val OnTertiaryContainer: Color = Color(0xFF881337)

    /**
     * These four error literals match WinterLightTokens exactly, but each object keeps its own
     * copy.
     */
    private val Error: Color = Color(0xFFDC2626)
    private val OnError: Color = Color(0xFFFFFFFF)
    private val ErrorContainer: Color = Color(0xFFFEE2E2)
    private val OnErrorContainer: Color = Color(0xFF991B1B)

    /**
     * Background repeats SurfaceContainerLow, Surface repeats SurfaceContainerLowest, and
     * OnBackground matches OnSurface.
     */
    private val Background: Color = Color(0xFFFFF8F1)
    private val OnBackground: Color = Color(0xFF2A1A10)

    private val Surface: Color = Color(0xFFFFFFFF)
    private val OnSurface: Color = Color(0xFF2A1A10)

    private val SurfaceVariant: Color = Color(0xFFF7EADF)
    private val OnSurfaceVariant: Color = Color(0xFF6B4F3A)

    /**
     * No RGB channel rises from Lowest to Highest, so each step is darker than the one before.
     * SurfaceVariant equals SurfaceContainer, and OutlineVariant equals SurfaceContainerHigh.
     */
    private val SurfaceContainerLowest: Color = Color(0xFFFFFFFF)
    private val SurfaceContainerLow: Color = Color(0xFFFFF8F1)
    private val SurfaceContainer: Color = Color(0xFFF7EADF)
    private val SurfaceContainerHigh: Color = Color(0xFFEEDCCB)
    private val SurfaceContainerHighest: Color = Color(0xFFE2C9B3)

    private val Outline: Color = Color(0xFFD6BBA3)
    private val OutlineVariant: Color = Color(0xFFEEDCCB)

    /** Primary at alpha 0x33 and 0x0F, as in the other palettes. */
    private val FrostBorder: Color = Color(0x33C2410C)
    /**
     * The frost literals repeat Primary's RGB instead of reading Primary, so changing Primary also
     * means changing both of them.
     */
    private val FrostGlow: Color = Color(0x0FC2410C)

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
