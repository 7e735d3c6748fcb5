/*
 * Does the same as CopyPagoPaCode, with identical label and toast text, as a distinct (String) ->
 * Unit instance.
 */
package com.solreza.homeagent.ui.screens.ader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

// onCopyPagoPa: stessa azione di CopyPagoPaCode, come callback separata.
class CopyPagoPaCodeOption(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(code: String) {
        // If the clipboard service is null, this cast throws, so neither the copy nor the toast
        // happens.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Codice PagoPA", code))
        Toast.makeText(context, "Codice PagoPA copiato!", Toast.LENGTH_SHORT).show()
    }
}
