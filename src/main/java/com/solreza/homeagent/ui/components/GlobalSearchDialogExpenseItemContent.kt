package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solreza.homeagent.data.model.ExpenseItem

class GlobalSearchDialogExpenseItemContent(private val items: List<ExpenseItem>, private val onDismiss: () -> Unit, private val onNavigateToExpenses: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val expense = items[index]
        // Remembered click handler, rebuilt only when one of the callbacks changes; dismiss runs before navigation.
        val onClick = remember(onDismiss, onNavigateToExpenses) { DismissAndNavigateToExpenses(onDismiss, onNavigateToExpenses) }
        SearchExpenseItem(expense, onClick)
    }
}
