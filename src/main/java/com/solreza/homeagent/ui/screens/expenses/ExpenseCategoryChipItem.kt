/*
 * Renders one filter chip for the category at the given index, labelled with its name and entry
 * count and led by a dot in its color. Selection lives in the caller's MutableState, which the
 * chip reads to decide whether it is selected and writes its own name into on click.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solreza.homeagent.data.model.ExpenseCategory

@Composable
internal fun ExpenseCategoryChipItem(
    categories: List<ExpenseCategory>,
    index: Int,
    categoryNameCounts: Map<String, Int>,
    selectedCategoryName: MutableState<String?>,
) {
    // Index must lie within categories, or this throws.
    val category = categories[index]
    val parsedColor = parseCategoryColor(category.color)
    // Names missing from the map show a count of 0.
    val entryCount = categoryNameCounts[category.name] ?: 0
    // Matching ignores case, so a stored "food" selects "Food"; a null selection selects nothing.
    val isSelected = selectedCategoryName.value?.equals(category.name, ignoreCase = true) == true
    // Keyed on category so the same lambda survives recompositions; clicking a selected chip keeps
    // it selected.
    val onSelect = remember(category) { { selectedCategoryName.value = category.name } }

    FilterChip(
        selected = isSelected,
        onClick = onSelect,
        label = {
            Text(text = "${category.name} ($entryCount)", style = MaterialTheme.typography.labelMedium)
        },
        leadingIcon = {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(parsedColor),
            )
        },
    )
}
