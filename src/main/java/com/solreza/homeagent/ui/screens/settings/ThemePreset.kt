/*
 * Pairs a SeasonTheme with a display title, a description and a list of palette colors.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.ui.graphics.Color
import com.solreza.homeagent.theme.SeasonTheme

data class ThemePreset(val season: SeasonTheme, val title: String, val description: String, val palette: List<Color>)
