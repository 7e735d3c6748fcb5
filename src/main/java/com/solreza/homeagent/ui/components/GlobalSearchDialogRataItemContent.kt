/*
 * Draws the row at one list index: it takes the RataAder at that index and shows it with
 * SearchRataItem, using onNavigateToAder as the row's action.
 */
package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solreza.homeagent.data.model.RataAder

class GlobalSearchDialogRataItemContent(private val items: List<RataAder>, private val onNavigateToAder: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rata = items[index]
        SearchRataItem(rata, onNavigateToAder)
    }
}
