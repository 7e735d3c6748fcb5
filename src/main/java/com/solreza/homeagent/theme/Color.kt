package com.solreza.homeagent.theme

/** Tokens oscuros Winter y alias de colores derivados de ellos. */
val WinterThemeTokens = WinterDarkTokens

/**
 * These aliases read WinterDarkTokens, so editing those roles changes them too.
 */
val Purple80 = WinterDarkTokens.primary
val PurpleGrey80 = WinterDarkTokens.secondary
val Pink80 = WinterDarkTokens.tertiary

val Purple40 = WinterDarkTokens.primaryContainer
val PurpleGrey40 = WinterDarkTokens.secondaryContainer
val Pink40 = WinterDarkTokens.tertiaryContainer
