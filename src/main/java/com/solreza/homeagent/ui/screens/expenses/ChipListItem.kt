package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChipListItem(
    private val items: List<Any?>,
    private val timeFilter: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Entries must be key/label string pairs; a non-Pair entry throws ClassCastException.
        val (key, label) = items[index] as Pair<String, String>
        FilterChip(
            selected = timeFilter.value == key,
            onClick = remember(key) { SetTimeFilter(key, timeFilter) },
            label = { FilterChipLabel(label) }
        )
    }
}
