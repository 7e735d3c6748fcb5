/*
 * Uploads a saved AdER PDF through the sync engine. On success it runs a full sync and then
 * reloads the cartelle and rate states from the local database. A toast reports success or the
 * error, and the uploading flag is cleared once the result has been handled.
 */
package com.solreza.homeagent.ui.screens.ader

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.sync.SyncEngine
import java.io.File

suspend fun uploadAderPdf(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    savedPdf: File,
    context: Context,
    dbHelper: AppDatabaseHelper,
    cartelle: MutableState<List<CartellaAder>>,
    rate: MutableState<List<RataAder>>,
    isUploadingAderPdf: MutableState<Boolean>
) {
    val result = engine.uploadBillPdf(serverIp, serverPort, savedPdf)
    if (result.isSuccess) {
        Toast.makeText(context, "✅ Prospetto AdER elaborato dal Cloud!", Toast.LENGTH_LONG).show()
        // The sync runs before reloadAder, so the reload reads the database after the sync.
        engine.syncAll(serverIp, serverPort)
        reloadAder(dbHelper, cartelle, rate)
    }
    // exceptionOrNull is non-null only for a failed result, so this toast never follows the
    // success toast.
    result.exceptionOrNull()?.let { error ->
        Toast.makeText(context, "❌ Errore elaborazione Cloud: ${error.localizedMessage}", Toast.LENGTH_LONG).show()
    }
    // Reset here so the upload flag is cleared after both the success and the failure branch.
    isUploadingAderPdf.value = false
}
