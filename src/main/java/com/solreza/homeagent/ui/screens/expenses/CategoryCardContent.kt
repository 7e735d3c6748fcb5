/*
 * Renders one category row of a lazy list as an outlined, full-width card. It looks up the
 * category at the given index, resolves its color and icon, and reads its expense count, then
 * hands everything to CategoryCardBody. The categoryToDelete state is not read here and is passed
 * through to the body, so the body and the caller that created the state hold the same object.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solreza.homeagent.data.model.ExpenseCategory

internal class CategoryCardContent(
    private val items: List<ExpenseCategory>,
    private val expenseCounts: Map<String, Int>,
    private val categoryToDelete: MutableState<ExpenseCategory?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val cat = items[index]
        val cColor = parseCategoryColor(cat.color)
        val cIcon = getCategoryIcon(cat.icon)
        // Counts are keyed by category name, so a category absent from the map shows 0, and two
        // categories with the same name would show the same count.
        val count = expenseCounts[cat.name] ?: 0

        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            CategoryCardBody(
                category = cat,
                categoryColor = cColor,
                categoryIcon = cIcon,
                expenseCount = count,
                categoryToDelete = categoryToDelete
            )
        }
    }
}
