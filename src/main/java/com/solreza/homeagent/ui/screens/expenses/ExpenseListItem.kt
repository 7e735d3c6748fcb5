/*
 * Draws one expense row of a lazy list. It takes the item at the index, finds its category by id
 * and builds four click actions: detail, edit, preview and delete. Each action writes into
 * MutableState holders that the caller passes in. Then it hands the item, the category and the
 * actions to ExpenseItemCard.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solreza.homeagent.data.model.ExpenseCategory
import com.solreza.homeagent.data.model.ExpenseItem
import java.io.File

class ExpenseListItem(
    private val items: List<ExpenseItem>,
    private val categories: MutableState<List<ExpenseCategory>>,
    private val selectedExpenseForDetail: MutableState<ExpenseItem?>,
    private val editingExpense: MutableState<ExpenseItem?>,
    private val pendingReceiptFile: MutableState<File?>,
    private val showExpenseModal: MutableState<Boolean>,
    private val previewFilename: MutableState<String?>,
    private val previewDriveLink: MutableState<String?>,
    private val expenseToDelete: MutableState<ExpenseItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // This is null when no category has the item's categoryId. If several categories share
        // that id, the first one in the list is used.
        val cat = categories.value.firstOrNull{ it.id == item.categoryId }

        // Each action is remembered per item, so a recomposition reuses the same instance until
        // the item at this index no longer equals the earlier one.
        val openExpenseDetail = remember(item) { OpenExpenseDetail(item, selectedExpenseForDetail) }
        val editExpense = remember(item) {
            EditExpense(
                item,
                editingExpense,
                pendingReceiptFile,
                showExpenseModal
            )
        }
        val previewAction = remember(item) { ExpensePreviewAction(item, previewFilename, previewDriveLink) }
        val deleteAction = remember(item) { ExpenseDeleteAction(item, expenseToDelete) }

        // Card spesa cliccabile per aprire il dettaglio
        ExpenseItemCard(
            item = item,
            cat = cat,
            onClickDetail = openExpenseDetail, // clic per aprire dialog dettagli
            onClickEdit = editExpense,         // clic sull’icona modifica
            onPreview = previewAction,
            onDelete = deleteAction
        )
    }
}
