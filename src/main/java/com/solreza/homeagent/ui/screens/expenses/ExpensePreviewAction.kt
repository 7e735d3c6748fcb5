/*
 * Click action that sets up an attachment preview. It copies the expense's attachment filename and
 * drive web link into two shared states.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.ExpenseItem

@Suppress("KotlinConstantConditions")
internal class ExpensePreviewAction(
    private val item: ExpenseItem,
    private val previewFilename: MutableState<String?>,
    private val previewDriveLink: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A null or blank filename leaves both states unchanged, so an earlier preview is neither
        // replaced nor cleared.
        if (item.attachmentFilename != null && item.attachmentFilename.isNotBlank()) {
            previewFilename.value = item.attachmentFilename
            previewDriveLink.value = item.driveWebLink
        }
    }

}
