/*
 * Draws the row at one list index: it takes the CartellaAder at that index and shows it with
 * SearchCartellaItem, using onNavigateToAder as the row's action.
 */
package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solreza.homeagent.data.model.CartellaAder

class GlobalSearchDialogCartellaItemContent(private val items: List<CartellaAder>, private val onNavigateToAder: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ader = items[index]
        SearchCartellaItem(ader, onNavigateToAder)
    }
}
