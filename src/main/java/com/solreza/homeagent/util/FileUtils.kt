package com.solreza.homeagent.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {

    /**
     * Estrae il nome del file reale da un URI di sistema.
     */
    fun getFileName(context: Context, uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            try {
                // The cursor may be null or lack a display-name column; any failure here is only
                // logged and the path fallback below takes over.
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1 && cursor.moveToFirst()) {
                        result = cursor.getString(nameIndex)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (result == null) {
            // Used for non-content URIs, or when the provider gives no name: the last path
            // segment.
            result = uri.path?.substringAfterLast('/')
        }
        // Never returns null; with no name and no path, a timestamped name is used.
        return result ?: "file_${System.currentTimeMillis()}"
    }

    /**
     * Copia il contenuto dell'URI all'interno dello storage interno dell'app
     * (per default sotto `files/receipts`).
     */
    fun saveUriToInternalStorage(context: Context, uri: Uri, subDir: String = "receipts"): File? {
        return try {
            val dir = File(context.filesDir, subDir)
            // The result is ignored; it is false also when the folder already exists.
            dir.mkdirs()

            val originalName = getFileName(context, uri)
            
            // Separiamo nome ed estensione pulendo i caratteri speciali
            val extension = if (originalName.contains(".")) "." + originalName.substringAfterLast('.') else ""
            val baseName = if (originalName.contains(".")) originalName.substringBeforeLast('.') else originalName
            
            // Only the base name is cleaned, not the extension. For example, "bolletta gas.pdf"
            // becomes "bolletta_gas_<millis>.pdf".
            val cleanedBase = baseName.replace("[^a-zA-Z0-9_-]".toRegex(), "_")
            // The millisecond suffix keeps repeated imports of the same name from reusing one
            // file.
            val finalFileName = "${cleanedBase}_${System.currentTimeMillis()}$extension"
            
            val file = File(dir, finalFileName)

            // No stream means nothing was copied: null, not a file that was never written.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: return null
            file
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including creating the folder or copying, gives null instead of a
            // partial result.
            null
        }
    }

    /**
     * Formatta un double come moneta italiana: es. "€ 1234,56"
     */
    fun formatEuro(amount: Double): String {
        // Locale.ITALY gives a comma decimal and no grouping. For example, 1234.5 becomes "€
        // 1234,50".
        return String.format(Locale.ITALY, "€ %.2f", amount)
    }

    /**
     * Formatta un numero intero con separatore delle migliaia: es. "1.455.200"
     */
    fun formatNumber(num: Int): String {
        return String.format(Locale.ITALY, "%,d", num)
    }

    /**
     * Restituisce la data odierna nel formato yyyy-MM-dd
     */
    fun todayDateIso(): String {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
        // device time zone.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
        return format.format(Date())
    }

    /**
     * Turns yyyy-MM-dd into dd/MM/yyyy. Text that does not parse is returned unchanged. Parsing is
     * lenient, so out-of-range fields roll over instead of failing.
     */
    fun formatDateItalian(isoDate: String): String {
        return try {
            val sourceFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
            val targetFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ITALY)
            val date = sourceFormat.parse(isoDate)
            if (date != null) targetFormat.format(date) else isoDate
        } catch (e: Exception) {
            isoDate
        }
    }

    /**
     * Rileva se lo smartphone è attualmente collegato a una rete Wi-Fi.
     */
    fun isWifiConnected(context: Context): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // No active network or no capabilities means false, and so does any exception.
            val network = connectivityManager?.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Analizza l'hostname o l'indirizzo IP fornito per determinare se fa riferimento 
     * ad un dispositivo locale sulla rete domestica (.local, localhost, 127.0.0.1, 192.168.*, ecc.).
     */
    fun isLocalHost(hostOrIp: String): Boolean {
        val host = hostOrIp.lowercase().trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore(":") // Rimuove eventuale porta
            .substringBefore("/") // Rimuove percorso in caso di URL completi

        // This is a pure text match with no DNS lookup, so a name is judged only by its suffix or
        // prefix.
        return host.endsWith(".local") || 
               host == "localhost" || 
               host == "127.0.0.1" ||
               host.startsWith("192.168.") || 
               host.startsWith("10.") || 
               (host.startsWith("172.") && try { 
                   // 172.16 to 172.31 only. A missing or non-numeric second octet gives false.
                   val secondOctet = host.split(".")[1].toInt()
                   secondOctet in 16..31 
               } catch (e: Exception) { false })
    }
}
