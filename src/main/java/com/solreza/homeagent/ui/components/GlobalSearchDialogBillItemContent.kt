package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solreza.homeagent.data.model.Bill

// Contenuto di una riga bolletta nella lista dei risultati di ricerca
class GlobalSearchDialogBillItemContent(private val items: List<Any>, private val onNavigateToBills: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at this index is not a Bill, so this content must only be used
        // for indices holding bills.
        val bill = items[index] as Bill
        SearchBillItem(bill, onNavigateToBills)
    }
}
