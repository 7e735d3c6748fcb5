/*
 * Holds one fixed light palette as private Compose colors and exposes each one through a read-only
 * public property of the same name in lower camel case. The private values come in role pairs, a
 * fill color followed by the color drawn on it. After the pairs come a five-step surface container
 * ramp, two outlines and two translucent frost colors. Each public getter returns its private
 * value, so callers can read but never reassign a color. The object is built on first access and
 * needs no setup or call order.
 */
package com.solreza.homeagent.theme

import androidx.compose.ui.graphics.Color

/** Tokens de la paleta Classic Light. */
object ClassicLightTokens {
    /**
     * Each literal is a packed 0xAARRGGBB Long, so a leading FF means fully opaque and the last
     * six hex digits carry red, green and blue.
     */
    private val Primary: Color = Color(0xFF4F46E5)
    private val OnPrimary: Color = Color(0xFFFFFFFF)
    private val PrimaryContainer: Color = Color(0xFFE0E7FF)
    private val OnPrimaryContainer: Color = Color(0xFF3730A3)

    private val Secondary: Color = Color(0xFF7C3AED)
    private val OnSecondary: Color = Color(0xFFFFFFFF)
    private val SecondaryContainer: Color = Color(0xFFEDE9FE)
    private val OnSecondaryContainer: Color = Color(0xFF5B21B6)

    private val Tertiary: Color = Color(0xFF0284C7)
    private val OnTertiary: Color = Color(0xFFFFFFFF)
    private val TertiaryContainer: Color = Color(0xFFE0F2FE)
    private val OnTertiaryContainer: Color = Color(0xFF0369A1)

    private val Error: Color = Color(0xFFDC2626)
    private val OnError: Color = Color(0xFFFFFFFF)
    private val ErrorContainer: Color = Color(0xFFFEE2E2)
    private val OnErrorContainer: Color = Color(0xFF991B1B)

    private val Background: Color = Color(0xFFF8FAFC)
    private val OnBackground: Color = Color(0xFF0F172A)

    private val Surface: Color = Color(0xFFFFFFFF)
    private val OnSurface: Color = Color(0xFF0F172A)

    private val SurfaceVariant: Color = Color(0xFFF1F5F9)
    private val OnSurfaceVariant: Color = Color(0xFF475569)

    /**
     * The ramp darkens from Lowest to Highest. Lowest repeats Surface (FFFFFF) and Low repeats
     * Background (F8FAFC), so editing only one value of either pair makes the two drift apart.
     */
    private val SurfaceContainerLowest: Color = Color(0xFFFFFFFF)
    private val SurfaceContainerLow: Color = Color(0xFFF8FAFC)
    private val SurfaceContainer: Color = Color(0xFFF1F5F9)
    private val SurfaceContainerHigh: Color = Color(0xFFE2E8F0)
    private val SurfaceContainerHighest: Color = Color(0xFFCBD5E1)

    /**
     * Outline equals SurfaceContainerHighest (CBD5E1) and OutlineVariant equals
     * SurfaceContainerHigh (E2E8F0), so a border in these colors matches those containers exactly.
     */
    private val Outline: Color = Color(0xFFCBD5E1)
    private val OutlineVariant: Color = Color(0xFFE2E8F0)

    /**
     * Both frost colors reuse Primary's RGB 4F46E5 at lower alpha: 0x33 is 51/255, about 20
     * percent, and 0x0F is 15/255, about 6 percent.
     */
    private val FrostBorder: Color = Color(0x334F46E5)
    private val FrostGlow: Color = Color(0x0F4F46E5)

    /**
     * These getters have no backing field and return the private value on each read;
     * EmeraldDarkTokens and EmeraldLightTokens expose the same public names.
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
