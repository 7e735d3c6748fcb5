/*
 * Holds the Autumn Dark colors as private constant Compose colors and gives each one out through a
 * read-only getter with the same name in lower camel case. Every constant is a 0xAARRGGBB literal,
 * so the leading FF makes all of them opaque except the two frost values. No value is computed
 * from another. The public names follow the Material 3 ColorScheme slots, plus frostBorder and
 * frostGlow, which have no such slot.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Autumn Dark. */
object AutumnDarkTokens {
    /**
     * Each of the four role groups lists the color, the color for content drawn on it, its
     * container, and the content color on that container.
     */
    private val Primary: Color = Color(0xFFFDBA74)
    private val OnPrimary: Color = Color(0xFF431407)
    private val PrimaryContainer: Color = Color(0xFF9A3412)
    private val OnPrimaryContainer: Color = Color(0xFFFFEDD5)

    private val Secondary: Color = Color(0xFFFCD34D)
    private val OnSecondary: Color = Color(0xFF451A03)
    private val SecondaryContainer: Color = Color(0xFF92400E)
    private val OnSecondaryContainer: Color = Color(0xFFFEF3C7)

    private val Tertiary: Color = Color(0xFFFDA4AF)
    private val OnTertiary: Color = Color(0xFF4C0519)
    private val TertiaryContainer: Color = Color(0xFF9F1239)
    private val OnTertiaryContainer: Color = Color(0xFFFFE4E6)

    /**
     * The same four error literals appear in ClassicDarkTokens and WinterDarkTokens, but each
     * object keeps its own copy, so an edit here changes only Autumn Dark.
     */
    private val Error: Color = Color(0xFFF87171)
    private val OnError: Color = Color(0xFF450A0A)
    private val ErrorContainer: Color = Color(0xFF7F1D1D)
    private val OnErrorContainer: Color = Color(0xFFFEE2E2)

    /**
     * Background repeats SurfaceContainerLow, OnBackground repeats OnSurface, and SurfaceVariant
     * below repeats SurfaceContainerHigh. Each pair is two separate literals, so changing one does
     * not change the other.
     */
    private val Background: Color = Color(0xFF1C1410)
    private val OnBackground: Color = Color(0xFFF5E6D8)

    private val Surface: Color = Color(0xFF261A14)
    private val OnSurface: Color = Color(0xFFF5E6D8)

    private val SurfaceVariant: Color = Color(0xFF3A2A20)
    private val OnSurfaceVariant: Color = Color(0xFFD6BFAE)

    /**
     * Every RGB channel grows from Lowest to Highest, so each step is lighter than the one before.
     * OutlineVariant reuses the Highest literal.
     */
    private val SurfaceContainerLowest: Color = Color(0xFF140E0B)
    private val SurfaceContainerLow: Color = Color(0xFF1C1410)
    private val SurfaceContainer: Color = Color(0xFF2E211A)
    private val SurfaceContainerHigh: Color = Color(0xFF3A2A20)
    private val SurfaceContainerHighest: Color = Color(0xFF4A3629)

    private val Outline: Color = Color(0xFF6B5444)
    private val OutlineVariant: Color = Color(0xFF4A3629)

    /** Primary at alpha 0x33 and 0x0F, as in the other palettes. */
    private val FrostBorder: Color = Color(0x33FDBA74)
    /**
     * Both frost values copy Primary's RGB as literals. A new Primary leaves them on the old color
     * until they are edited as well.
     */
    private val FrostGlow: Color = Color(0x0FFDBA74)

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
