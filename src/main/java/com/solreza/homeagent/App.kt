package com.solreza.homeagent

import androidx.compose.runtime.Composable
import com.solreza.homeagent.theme.HomeAgentTheme

/** The app's content: its theme, chosen through ThemeManager, around the navigation. */
@Composable
fun app() {
    HomeAgentTheme {
        MainNavigation()
    }
}
