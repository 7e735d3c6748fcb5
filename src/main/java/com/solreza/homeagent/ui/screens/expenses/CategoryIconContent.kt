/*
 * Renders one entry of an icon picker as a FilterChip showing the icon and its label. Each item
 * pairs a key with an (icon, label) pair. The chip shows as selected when its key equals the
 * shared selectedIcon value, and clicks go to a CategoryIconSelectAction built for that key.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector

internal class CategoryIconContent(
    private val items: List<Pair<String, Pair<ImageVector, String>>>,
    private val selectedIcon: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pair = items[index]
        val key = pair.first
        val icon = pair.second.first
        val label = pair.second.second
        // This is an exact, case-sensitive match, unlike the case-insensitive hex check in the
        // color picker.
        val isSelected = selectedIcon.value == key
        // Remembered per key, so recomposition reuses the same click action.
        val onClick = remember(key) {
            CategoryIconSelectAction(key, selectedIcon)
        }
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = {
                FilterChipLabel(label)
            },
            leadingIcon = {
                FilterChipIcon(icon, label)
            }
        )
    }
}
