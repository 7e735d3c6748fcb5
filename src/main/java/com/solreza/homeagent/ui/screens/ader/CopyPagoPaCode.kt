/*
 * Copies a code to the system clipboard as plain text labelled "Codice PagoPA", then shows a short
 * toast; the class is itself a (String) -> Unit callback.
 */
package com.solreza.homeagent.ui.screens.ader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

// onCopyPagoPa: copia il codice negli appunti di sistema.
class CopyPagoPaCode(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(code: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces whatever the clipboard held before.
        cm.setPrimaryClip(ClipData.newPlainText("Codice PagoPA", code))
        Toast.makeText(context, "Codice PagoPA copiato!", Toast.LENGTH_SHORT).show()
    }
}
