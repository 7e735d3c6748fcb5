/*
 * Click action that stores its expense in the shared expenseToDelete state when invoked. It does
 * not delete anything itself.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.ExpenseItem

internal class ExpenseDeleteAction(
    private val item: ExpenseItem,
    private val expenseToDelete: MutableState<ExpenseItem?>
) : () -> Unit {
    override fun invoke() {
        expenseToDelete.value = item
    }

}
