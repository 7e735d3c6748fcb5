package com.solreza.homeagent.theme

/** The five palettes HomeAgentTheme can apply, each with a light and a dark scheme. */
enum class SeasonTheme { WINTER, CLASSIC, EMERALD, AUTUMN, MATERIAL }
