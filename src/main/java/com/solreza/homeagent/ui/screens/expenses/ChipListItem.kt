/*
 * Draws the filter chip for one index of a list of key and label pairs. The chip shows as selected
 * when the shared time filter equals its key, and a click runs SetTimeFilter for that key.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChipListItem(
    private val items: List<Pair<String, String>>,
    private val timeFilter: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (key, label) = items[index]
        FilterChip(
            selected = timeFilter.value == key,
            onClick = remember(key) { SetTimeFilter(key, timeFilter) },
            label = { FilterChipLabel(label) }
        )
    }
}
