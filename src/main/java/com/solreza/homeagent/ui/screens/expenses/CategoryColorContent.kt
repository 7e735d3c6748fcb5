/*
 * Draws one swatch of a color picker as a 34dp clickable circle filled with the color parsed from
 * the item's hex string. A white check marks the swatch whose hex matches the shared selectedColor
 * state. Clicks go through a CategoryColorSelectAction that receives this hex and that state. Only
 * the first element of each pair is used.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CategoryColorContent(
    private val items: List<Pair<String, Any?>>,
    private val selectedColor: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val hex = items[index].first
        val color = parseCategoryColor(hex)
        // Case is ignored, so a stored "#ff0000" still marks the "#FF0000" swatch as selected.
        val isSelected = selectedColor.value.equals(hex, ignoreCase = true)
        // Keyed on hex, so recomposition reuses the same action object and only builds a new one
        // when this slot's hex changes.
        val onClick = remember(hex) {
            CategoryColorSelectAction(hex, selectedColor)
        }
        // clip comes before background and clickable, so the fill and the click indication both
        // follow the circle rather than the square bounds.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Selezionato",
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
            }
        }
    }
}
