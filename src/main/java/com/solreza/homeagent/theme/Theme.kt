/*
 * Builds the app's Compose theme by choosing one of ten prebuilt Material 3 color schemes (five
 * seasons, each in a dark and a light form) or a wallpaper-based dynamic scheme, then wrapping the
 * content in MaterialTheme. Each scheme is assembled from its own token object through
 * darkColorScheme or lightColorScheme when the file's top-level values are first initialized, and
 * the same instances are reused afterwards. HomeAgentTheme first turns ThemeManager's mode string
 * into a dark-or-light choice. It then picks a scheme from that choice plus the season, or from
 * the dynamic palette when that is enabled and supported. Finally it publishes the season through
 * LocalActiveSeasonTheme so any descendant can read it alongside the Material colors.
 */
package com.solreza.homeagent.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * A static local suits a value that changes rarely: when the provided season changes, Compose
 * recomposes the whole subtree under the provider instead of tracking each reader. WINTER reaches
 * only readers outside any HomeAgentTheme call. Inside it, the provider below always supplies the
 * chosen season.
 */
val LocalActiveSeasonTheme = staticCompositionLocalOf { SeasonTheme.WINTER }

// Winter
val WinterDarkColorScheme = darkColorScheme(
    primary = WinterDarkTokens.primary,
    onPrimary = WinterDarkTokens.onPrimary,
    primaryContainer = WinterDarkTokens.primaryContainer,
    onPrimaryContainer = WinterDarkTokens.onPrimaryContainer,
    secondary = WinterDarkTokens.secondary,
    onSecondary = WinterDarkTokens.onSecondary,
    secondaryContainer = WinterDarkTokens.secondaryContainer,
    onSecondaryContainer = WinterDarkTokens.onSecondaryContainer,
    tertiary = WinterDarkTokens.tertiary,
    onTertiary = WinterDarkTokens.onTertiary,
    tertiaryContainer = WinterDarkTokens.tertiaryContainer,
    onTertiaryContainer = WinterDarkTokens.onTertiaryContainer,
    background = WinterDarkTokens.background,
    onBackground = WinterDarkTokens.onBackground,
    surface = WinterDarkTokens.surface,
    onSurface = WinterDarkTokens.onSurface,
    surfaceVariant = WinterDarkTokens.surfaceVariant,
    onSurfaceVariant = WinterDarkTokens.onSurfaceVariant,
    error = WinterDarkTokens.error,
    onError = WinterDarkTokens.onError,
    errorContainer = WinterDarkTokens.errorContainer,
    onErrorContainer = WinterDarkTokens.onErrorContainer,
    outline = WinterDarkTokens.outline,
    outlineVariant = WinterDarkTokens.outlineVariant,
    surfaceContainerHighest = WinterDarkTokens.surfaceContainerHighest,
    surfaceContainer = WinterDarkTokens.surfaceContainer,
    surfaceContainerLow = WinterDarkTokens.surfaceContainerLow,
    surfaceContainerLowest = WinterDarkTokens.surfaceContainerLowest,
    surfaceContainerHigh = WinterDarkTokens.surfaceContainerHigh
)

/**
 * Mirrors WinterDarkColorScheme role for role, using the light token set. lightColorScheme fills
 * every role not passed here (for example inverseSurface, scrim, surfaceBright and surfaceDim)
 * with the library's baseline light values, so those roles look the same in every season. Built
 * once and shared by every composition that selects it.
 */
val WinterLightColorScheme = lightColorScheme(
    primary = WinterLightTokens.primary,
    onPrimary = WinterLightTokens.onPrimary,
    primaryContainer = WinterLightTokens.primaryContainer,
    onPrimaryContainer = WinterLightTokens.onPrimaryContainer,
    secondary = WinterLightTokens.secondary,
    onSecondary = WinterLightTokens.onSecondary,
    secondaryContainer = WinterLightTokens.secondaryContainer,
    onSecondaryContainer = WinterLightTokens.onSecondaryContainer,
    tertiary = WinterLightTokens.tertiary,
    onTertiary = WinterLightTokens.onTertiary,
    tertiaryContainer = WinterLightTokens.tertiaryContainer,
    onTertiaryContainer = WinterLightTokens.onTertiaryContainer,
    background = WinterLightTokens.background,
    onBackground = WinterLightTokens.onBackground,
    surface = WinterLightTokens.surface,
    onSurface = WinterLightTokens.onSurface,
    surfaceVariant = WinterLightTokens.surfaceVariant,
    onSurfaceVariant = WinterLightTokens.onSurfaceVariant,
    error = WinterLightTokens.error,
    onError = WinterLightTokens.onError,
    errorContainer = WinterLightTokens.errorContainer,
    onErrorContainer = WinterLightTokens.onErrorContainer,
    outline = WinterLightTokens.outline,
    outlineVariant = WinterLightTokens.outlineVariant,
    surfaceContainerHighest = WinterLightTokens.surfaceContainerHighest,
    surfaceContainer = WinterLightTokens.surfaceContainer,
    surfaceContainerLow = WinterLightTokens.surfaceContainerLow,
    surfaceContainerLowest = WinterLightTokens.surfaceContainerLowest,
    surfaceContainerHigh = WinterLightTokens.surfaceContainerHigh
)

// Classic
val ClassicDarkColorScheme = darkColorScheme(
    primary = ClassicDarkTokens.primary,
    onPrimary = ClassicDarkTokens.onPrimary,
    primaryContainer = ClassicDarkTokens.primaryContainer,
    onPrimaryContainer = ClassicDarkTokens.onPrimaryContainer,
    secondary = ClassicDarkTokens.secondary,
    onSecondary = ClassicDarkTokens.onSecondary,
    secondaryContainer = ClassicDarkTokens.secondaryContainer,
    onSecondaryContainer = ClassicDarkTokens.onSecondaryContainer,
    tertiary = ClassicDarkTokens.tertiary,
    onTertiary = ClassicDarkTokens.onTertiary,
    tertiaryContainer = ClassicDarkTokens.tertiaryContainer,
    onTertiaryContainer = ClassicDarkTokens.onTertiaryContainer,
    background = ClassicDarkTokens.background,
    onBackground = ClassicDarkTokens.onBackground,
    surface = ClassicDarkTokens.surface,
    onSurface = ClassicDarkTokens.onSurface,
    surfaceVariant = ClassicDarkTokens.surfaceVariant,
    onSurfaceVariant = ClassicDarkTokens.onSurfaceVariant,
    error = ClassicDarkTokens.error,
    onError = ClassicDarkTokens.onError,
    errorContainer = ClassicDarkTokens.errorContainer,
    onErrorContainer = ClassicDarkTokens.onErrorContainer,
    outline = ClassicDarkTokens.outline,
    outlineVariant = ClassicDarkTokens.outlineVariant,
    surfaceContainerHighest = ClassicDarkTokens.surfaceContainerHighest,
    surfaceContainer = ClassicDarkTokens.surfaceContainer,
    surfaceContainerLow = ClassicDarkTokens.surfaceContainerLow,
    surfaceContainerLowest = ClassicDarkTokens.surfaceContainerLowest,
    surfaceContainerHigh = ClassicDarkTokens.surfaceContainerHigh
)

/**
 * Like every scheme in this file, this sets the same 29 roles from its token object. A role added
 * to one scheme must be added to all ten; otherwise some seasons would take that role from their
 * tokens while others fall back to the baseline default.
 */
val ClassicLightColorScheme = lightColorScheme(
    primary = ClassicLightTokens.primary,
    onPrimary = ClassicLightTokens.onPrimary,
    primaryContainer = ClassicLightTokens.primaryContainer,
    onPrimaryContainer = ClassicLightTokens.onPrimaryContainer,
    secondary = ClassicLightTokens.secondary,
    onSecondary = ClassicLightTokens.onSecondary,
    secondaryContainer = ClassicLightTokens.secondaryContainer,
    onSecondaryContainer = ClassicLightTokens.onSecondaryContainer,
    tertiary = ClassicLightTokens.tertiary,
    onTertiary = ClassicLightTokens.onTertiary,
    tertiaryContainer = ClassicLightTokens.tertiaryContainer,
    onTertiaryContainer = ClassicLightTokens.onTertiaryContainer,
    background = ClassicLightTokens.background,
    onBackground = ClassicLightTokens.onBackground,
    surface = ClassicLightTokens.surface,
    onSurface = ClassicLightTokens.onSurface,
    surfaceVariant = ClassicLightTokens.surfaceVariant,
    onSurfaceVariant = ClassicLightTokens.onSurfaceVariant,
    error = ClassicLightTokens.error,
    onError = ClassicLightTokens.onError,
    errorContainer = ClassicLightTokens.errorContainer,
    onErrorContainer = ClassicLightTokens.onErrorContainer,
    outline = ClassicLightTokens.outline,
    outlineVariant = ClassicLightTokens.outlineVariant,
    surfaceContainerHighest = ClassicLightTokens.surfaceContainerHighest,
    surfaceContainer = ClassicLightTokens.surfaceContainer,
    surfaceContainerLow = ClassicLightTokens.surfaceContainerLow,
    surfaceContainerLowest = ClassicLightTokens.surfaceContainerLowest,
    surfaceContainerHigh = ClassicLightTokens.surfaceContainerHigh
)

// Emerald
val EmeraldDarkColorScheme = darkColorScheme(
    primary = EmeraldDarkTokens.primary,
    onPrimary = EmeraldDarkTokens.onPrimary,
    primaryContainer = EmeraldDarkTokens.primaryContainer,
    onPrimaryContainer = EmeraldDarkTokens.onPrimaryContainer,
    secondary = EmeraldDarkTokens.secondary,
    onSecondary = EmeraldDarkTokens.onSecondary,
    secondaryContainer = EmeraldDarkTokens.secondaryContainer,
    onSecondaryContainer = EmeraldDarkTokens.onSecondaryContainer,
    tertiary = EmeraldDarkTokens.tertiary,
    onTertiary = EmeraldDarkTokens.onTertiary,
    tertiaryContainer = EmeraldDarkTokens.tertiaryContainer,
    onTertiaryContainer = EmeraldDarkTokens.onTertiaryContainer,
    background = EmeraldDarkTokens.background,
    onBackground = EmeraldDarkTokens.onBackground,
    surface = EmeraldDarkTokens.surface,
    onSurface = EmeraldDarkTokens.onSurface,
    surfaceVariant = EmeraldDarkTokens.surfaceVariant,
    onSurfaceVariant = EmeraldDarkTokens.onSurfaceVariant,
    error = EmeraldDarkTokens.error,
    onError = EmeraldDarkTokens.onError,
    errorContainer = EmeraldDarkTokens.errorContainer,
    onErrorContainer = EmeraldDarkTokens.onErrorContainer,
    outline = EmeraldDarkTokens.outline,
    outlineVariant = EmeraldDarkTokens.outlineVariant,
    surfaceContainerHighest = EmeraldDarkTokens.surfaceContainerHighest,
    surfaceContainer = EmeraldDarkTokens.surfaceContainer,
    surfaceContainerLow = EmeraldDarkTokens.surfaceContainerLow,
    surfaceContainerLowest = EmeraldDarkTokens.surfaceContainerLowest,
    surfaceContainerHigh = EmeraldDarkTokens.surfaceContainerHigh
)

/**
 * surfaceTint is not passed, so lightColorScheme sets it equal to primary. Components that tint
 * elevated surfaces therefore pick up this season's primary color without a separate token.
 */
val EmeraldLightColorScheme = lightColorScheme(
    primary = EmeraldLightTokens.primary,
    onPrimary = EmeraldLightTokens.onPrimary,
    primaryContainer = EmeraldLightTokens.primaryContainer,
    onPrimaryContainer = EmeraldLightTokens.onPrimaryContainer,
    secondary = EmeraldLightTokens.secondary,
    onSecondary = EmeraldLightTokens.onSecondary,
    secondaryContainer = EmeraldLightTokens.secondaryContainer,
    onSecondaryContainer = EmeraldLightTokens.onSecondaryContainer,
    tertiary = EmeraldLightTokens.tertiary,
    onTertiary = EmeraldLightTokens.onTertiary,
    tertiaryContainer = EmeraldLightTokens.tertiaryContainer,
    onTertiaryContainer = EmeraldLightTokens.onTertiaryContainer,
    background = EmeraldLightTokens.background,
    onBackground = EmeraldLightTokens.onBackground,
    surface = EmeraldLightTokens.surface,
    onSurface = EmeraldLightTokens.onSurface,
    surfaceVariant = EmeraldLightTokens.surfaceVariant,
    onSurfaceVariant = EmeraldLightTokens.onSurfaceVariant,
    error = EmeraldLightTokens.error,
    onError = EmeraldLightTokens.onError,
    errorContainer = EmeraldLightTokens.errorContainer,
    onErrorContainer = EmeraldLightTokens.onErrorContainer,
    outline = EmeraldLightTokens.outline,
    outlineVariant = EmeraldLightTokens.outlineVariant,
    surfaceContainerHighest = EmeraldLightTokens.surfaceContainerHighest,
    surfaceContainer = EmeraldLightTokens.surfaceContainer,
    surfaceContainerLow = EmeraldLightTokens.surfaceContainerLow,
    surfaceContainerLowest = EmeraldLightTokens.surfaceContainerLowest,
    surfaceContainerHigh = EmeraldLightTokens.surfaceContainerHigh
)

// Autumn
val AutumnDarkColorScheme = darkColorScheme(
    primary = AutumnDarkTokens.primary,
    onPrimary = AutumnDarkTokens.onPrimary,
    primaryContainer = AutumnDarkTokens.primaryContainer,
    onPrimaryContainer = AutumnDarkTokens.onPrimaryContainer,
    secondary = AutumnDarkTokens.secondary,
    onSecondary = AutumnDarkTokens.onSecondary,
    secondaryContainer = AutumnDarkTokens.secondaryContainer,
    onSecondaryContainer = AutumnDarkTokens.onSecondaryContainer,
    tertiary = AutumnDarkTokens.tertiary,
    onTertiary = AutumnDarkTokens.onTertiary,
    tertiaryContainer = AutumnDarkTokens.tertiaryContainer,
    onTertiaryContainer = AutumnDarkTokens.onTertiaryContainer,
    background = AutumnDarkTokens.background,
    onBackground = AutumnDarkTokens.onBackground,
    surface = AutumnDarkTokens.surface,
    onSurface = AutumnDarkTokens.onSurface,
    surfaceVariant = AutumnDarkTokens.surfaceVariant,
    onSurfaceVariant = AutumnDarkTokens.onSurfaceVariant,
    error = AutumnDarkTokens.error,
    onError = AutumnDarkTokens.onError,
    errorContainer = AutumnDarkTokens.errorContainer,
    onErrorContainer = AutumnDarkTokens.onErrorContainer,
    outline = AutumnDarkTokens.outline,
    outlineVariant = AutumnDarkTokens.outlineVariant,
    surfaceContainerHighest = AutumnDarkTokens.surfaceContainerHighest,
    surfaceContainer = AutumnDarkTokens.surfaceContainer,
    surfaceContainerLow = AutumnDarkTokens.surfaceContainerLow,
    surfaceContainerLowest = AutumnDarkTokens.surfaceContainerLowest,
    surfaceContainerHigh = AutumnDarkTokens.surfaceContainerHigh
)

/**
 * Selected when the season is AUTUMN and the mode resolves to light. That happens when activeMode
 * is "light", or when it is "system" and darkTheme is false.
 */
val AutumnLightColorScheme = lightColorScheme(
    primary = AutumnLightTokens.primary,
    onPrimary = AutumnLightTokens.onPrimary,
    primaryContainer = AutumnLightTokens.primaryContainer,
    onPrimaryContainer = AutumnLightTokens.onPrimaryContainer,
    secondary = AutumnLightTokens.secondary,
    onSecondary = AutumnLightTokens.onSecondary,
    secondaryContainer = AutumnLightTokens.secondaryContainer,
    onSecondaryContainer = AutumnLightTokens.onSecondaryContainer,
    tertiary = AutumnLightTokens.tertiary,
    onTertiary = AutumnLightTokens.onTertiary,
    tertiaryContainer = AutumnLightTokens.tertiaryContainer,
    onTertiaryContainer = AutumnLightTokens.onTertiaryContainer,
    background = AutumnLightTokens.background,
    onBackground = AutumnLightTokens.onBackground,
    surface = AutumnLightTokens.surface,
    onSurface = AutumnLightTokens.onSurface,
    surfaceVariant = AutumnLightTokens.surfaceVariant,
    onSurfaceVariant = AutumnLightTokens.onSurfaceVariant,
    error = AutumnLightTokens.error,
    onError = AutumnLightTokens.onError,
    errorContainer = AutumnLightTokens.errorContainer,
    onErrorContainer = AutumnLightTokens.onErrorContainer,
    outline = AutumnLightTokens.outline,
    outlineVariant = AutumnLightTokens.outlineVariant,
    surfaceContainerHighest = AutumnLightTokens.surfaceContainerHighest,
    surfaceContainer = AutumnLightTokens.surfaceContainer,
    surfaceContainerLow = AutumnLightTokens.surfaceContainerLow,
    surfaceContainerLowest = AutumnLightTokens.surfaceContainerLowest,
    surfaceContainerHigh = AutumnLightTokens.surfaceContainerHigh
)

// Material Express
val MaterialExpressDarkColorScheme = darkColorScheme(
    primary = MaterialExpressDarkTokens.primary,
    onPrimary = MaterialExpressDarkTokens.onPrimary,
    primaryContainer = MaterialExpressDarkTokens.primaryContainer,
    onPrimaryContainer = MaterialExpressDarkTokens.onPrimaryContainer,
    secondary = MaterialExpressDarkTokens.secondary,
    onSecondary = MaterialExpressDarkTokens.onSecondary,
    secondaryContainer = MaterialExpressDarkTokens.secondaryContainer,
    onSecondaryContainer = MaterialExpressDarkTokens.onSecondaryContainer,
    tertiary = MaterialExpressDarkTokens.tertiary,
    onTertiary = MaterialExpressDarkTokens.onTertiary,
    tertiaryContainer = MaterialExpressDarkTokens.tertiaryContainer,
    onTertiaryContainer = MaterialExpressDarkTokens.onTertiaryContainer,
    background = MaterialExpressDarkTokens.background,
    onBackground = MaterialExpressDarkTokens.onBackground,
    surface = MaterialExpressDarkTokens.surface,
    onSurface = MaterialExpressDarkTokens.onSurface,
    surfaceVariant = MaterialExpressDarkTokens.surfaceVariant,
    onSurfaceVariant = MaterialExpressDarkTokens.onSurfaceVariant,
    error = MaterialExpressDarkTokens.error,
    onError = MaterialExpressDarkTokens.onError,
    errorContainer = MaterialExpressDarkTokens.errorContainer,
    onErrorContainer = MaterialExpressDarkTokens.onErrorContainer,
    outline = MaterialExpressDarkTokens.outline,
    outlineVariant = MaterialExpressDarkTokens.outlineVariant,
    surfaceContainerHighest = MaterialExpressDarkTokens.surfaceContainerHighest,
    surfaceContainer = MaterialExpressDarkTokens.surfaceContainer,
    surfaceContainerLow = MaterialExpressDarkTokens.surfaceContainerLow,
    surfaceContainerLowest = MaterialExpressDarkTokens.surfaceContainerLowest,
    surfaceContainerHigh = MaterialExpressDarkTokens.surfaceContainerHigh
)

/**
 * The enum constant is MATERIAL, while these schemes and their tokens carry the MaterialExpress
 * prefix. The only link between the two names is the branch in HomeAgentTheme, so renaming either
 * side means updating that branch.
 */
val MaterialExpressLightColorScheme = lightColorScheme(
    primary = MaterialExpressLightTokens.primary,
    onPrimary = MaterialExpressLightTokens.onPrimary,
    primaryContainer = MaterialExpressLightTokens.primaryContainer,
    onPrimaryContainer = MaterialExpressLightTokens.onPrimaryContainer,
    secondary = MaterialExpressLightTokens.secondary,
    onSecondary = MaterialExpressLightTokens.onSecondary,
    secondaryContainer = MaterialExpressLightTokens.secondaryContainer,
    onSecondaryContainer = MaterialExpressLightTokens.onSecondaryContainer,
    tertiary = MaterialExpressLightTokens.tertiary,
    onTertiary = MaterialExpressLightTokens.onTertiary,
    tertiaryContainer = MaterialExpressLightTokens.tertiaryContainer,
    onTertiaryContainer = MaterialExpressLightTokens.onTertiaryContainer,
    background = MaterialExpressLightTokens.background,
    onBackground = MaterialExpressLightTokens.onBackground,
    surface = MaterialExpressLightTokens.surface,
    onSurface = MaterialExpressLightTokens.onSurface,
    surfaceVariant = MaterialExpressLightTokens.surfaceVariant,
    onSurfaceVariant = MaterialExpressLightTokens.onSurfaceVariant,
    error = MaterialExpressLightTokens.error,
    onError = MaterialExpressLightTokens.onError,
    errorContainer = MaterialExpressLightTokens.errorContainer,
    onErrorContainer = MaterialExpressLightTokens.onErrorContainer,
    outline = MaterialExpressLightTokens.outline,
    outlineVariant = MaterialExpressLightTokens.outlineVariant,
    surfaceContainerHighest = MaterialExpressLightTokens.surfaceContainerHighest,
    surfaceContainer = MaterialExpressLightTokens.surfaceContainer,
    surfaceContainerLow = MaterialExpressLightTokens.surfaceContainerLow,
    surfaceContainerLowest = MaterialExpressLightTokens.surfaceContainerLowest,
    surfaceContainerHigh = MaterialExpressLightTokens.surfaceContainerHigh
)

/**
 * darkTheme is consulted only when the mode is "system", so passing it has no effect in the other
 * modes. seasonTheme's default reads ThemeManager.activeSeason again on each call that omits it.
 * dynamicColor is opt-in and, when it takes effect, replaces the season's colors entirely.
 */
@Composable
fun HomeAgentTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    seasonTheme: SeasonTheme = ThemeManager.activeSeason,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Taken in the composable body because the dynamic scheme builders need a Context. Only the
    // dynamic branch uses it; season schemes ignore it.
    val context = LocalContext.current
    // The mode is a plain string matched exactly, so a different spelling or letter case falls
    // through to the dark branch below.
    val activeMode = ThemeManager.activeMode
    // Traced: "light" gives false whatever the system says, and "system" copies darkTheme. "dark",
    // an empty string or any unrecognized value gives true. Dark is therefore the result for every
    // mode except the two named ones.
    val useDarkTheme = when (activeMode) {
        "light" -> false
        "system" -> darkTheme
        else -> true
    }

    // Both conditions are required: the caller must opt in, and the device must run Android 12
    // (API 31) or later, where wallpaper-based palettes exist. With dynamicColor true on an older
    // device, the season scheme is used without any signal to the caller.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The dynamic palette still follows the resolved mode, so a "light" setting yields the
        // light dynamic scheme even when the system is dark. No season tokens are involved on this
        // path.
        if (useDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        // The when covers every season, so a new season needs its own branch here.
        when (seasonTheme) {
            // Example: seasonTheme WINTER, activeMode "system" and darkTheme false give
            // useDarkTheme false, so WinterLightColorScheme is chosen. With activeMode "light"
            // instead, the result is the same regardless of darkTheme.
            SeasonTheme.WINTER -> if (useDarkTheme) WinterDarkColorScheme else WinterLightColorScheme
            // Each branch returns an already-built scheme object, so switching season or mode
            // during recomposition only swaps references and creates no new color scheme.
            SeasonTheme.CLASSIC -> if (useDarkTheme) ClassicDarkColorScheme else ClassicLightColorScheme
            SeasonTheme.EMERALD -> if (useDarkTheme) EmeraldDarkColorScheme else EmeraldLightColorScheme
            SeasonTheme.AUTUMN -> if (useDarkTheme) AutumnDarkColorScheme else AutumnLightColorScheme
            // This is the one branch whose enum name and scheme prefix differ: MATERIAL maps to
            // the MaterialExpress pair.
            SeasonTheme.MATERIAL -> if (useDarkTheme) MaterialExpressDarkColorScheme else MaterialExpressLightColorScheme
        }
    }

    
// Publishes the season, not the color scheme. On the dynamic branch, descendants still see the
// requested season even though the colors come from the wallpaper, so season-specific UI cannot
// assume the Material colors match its season. The provider wraps MaterialTheme so that content
// sees both values.
CompositionLocalProvider(LocalActiveSeasonTheme provides seasonTheme) {

    // MaterialTheme exposes colorScheme and Typography to the content through
    // MaterialTheme.colorScheme and MaterialTheme.typography. Shapes are not passed, so the
    // library's default shapes apply. The content lambda runs inside both this call and the season
    // provider, which makes both values readable anywhere beneath it.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

}
