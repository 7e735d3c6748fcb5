package com.solreza.homeagent.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solreza.homeagent.data.local.AppDatabaseHelper

/**
 * The app's chosen season and light/dark mode ("light", "dark" or "system"). Both are Compose
 * state, so HomeAgentTheme recomposes when they change, and both are kept in the settings table
 * (theme_season, theme_mode) so that a choice survives a restart.
 */
object ThemeManager {
    var activeSeason by mutableStateOf(SeasonTheme.WINTER)
        private set
    var activeMode by mutableStateOf("system")
        private set

    /** Loads the stored choice; an unknown or missing season falls back to WINTER. */
    fun init(context: Context) {
        val db = AppDatabaseHelper.getInstance(context)
        activeSeason = SeasonTheme.entries.firstOrNull { it.name == db.getSetting("theme_season") } ?: SeasonTheme.WINTER
        activeMode = db.getSetting("theme_mode", "system").ifBlank { "system" }
    }

    fun setSeason(context: Context, season: SeasonTheme) {
        activeSeason = season
        AppDatabaseHelper.getInstance(context).setSetting("theme_season", season.name)
    }

    fun setMode(context: Context, mode: String) {
        activeMode = mode
        AppDatabaseHelper.getInstance(context).setSetting("theme_mode", mode)
    }
}
