package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solreza.homeagent.data.model.Bill

// Contenuto di una riga bolletta nella lista dei risultati di ricerca
class GlobalSearchDialogBillItemContent(private val items: List<Bill>, private val onNavigateToBills: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val bill = items[index]
        SearchBillItem(bill, onNavigateToBills)
    }
}
