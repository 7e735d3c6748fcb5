/*
 * Holds the icon, color and label that ServiceHelper.getVisuals returns for a service.
 */
package com.solreza.homeagent.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ServiceVisuals(
    val icon: ImageVector,
    val color: Color,
    val label: String
)
