package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solreza.homeagent.data.model.ExpenseItem

class ExpenseItemContent24(private val items: List<Any?>, private val onDismiss: () -> Unit, private val onNavigateToExpenses: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at this index must be an ExpenseItem, or the cast throws.
        val expense = items[index] as ExpenseItem
        // Remembered click handler, rebuilt only when one of the callbacks changes; dismiss runs before navigation.
        val onClick = remember(onDismiss, onNavigateToExpenses) { DismissAndNavigateToExpenses(onDismiss, onNavigateToExpenses) }
        SearchExpenseItem(expense, onClick)
    }
}
