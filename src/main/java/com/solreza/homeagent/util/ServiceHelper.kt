/*
 * Turns a free-form bill or subscription service name into a ServiceVisuals with a Material icon,
 * an opaque color and an Italian category label. The text is lowercased and trimmed, then tested
 * against keyword groups in a fixed order, and the first group with a hit decides the result.
 * Matching is by substring, except for one whole-word check, so stems such as "elettric" or
 * "condomin" cover several word endings. Null, blank or unmatched names all get the generic
 * receipt look.
 */
package com.solreza.homeagent.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.Color
import java.util.Locale

object ServiceHelper {

    /**
     * Mappa il nome del servizio di una bolletta/abbonamento in un'icona grafica 
     * vettoriale Material e un colore distintivo identificativo.
     */
    fun getVisuals(serviceType: String?): ServiceVisuals {
        // Null becomes an empty string, which contains no keyword and so reaches the else branch;
        // lowercasing lets "GAS Naturale" match as "gas naturale".
        val normalized = (serviceType ?: "").lowercase().trim()
        
        // Order decides overlaps: "energia e gas" hits the gas test first and gets Gas, not Luce.
        return when {
            normalized.contains("gas") || normalized.contains("metano") -> {
                // Each Color takes a packed ARGB value; the leading FF keeps the tint fully
                // opaque.
                ServiceVisuals(
                    icon = Icons.Default.LocalFireDepartment,
                    color = Color(0xFFEF4444),
                    label = "Gas"
                )
            }
            normalized.contains("luce") || normalized.contains("energia") || normalized.contains("elettric") || normalized.contains("enel") -> {
                ServiceVisuals(
                    icon = Icons.Default.ElectricBolt,
                    color = Color(0xFFF59E0B),
                    label = "Luce"
                )
            }
            normalized.contains("acqua") || normalized.contains("idrico") || normalized.contains("h2o") -> {
                ServiceVisuals(
                    icon = Icons.Default.WaterDrop,
                    color = Color(0xFF0EA5E9),
                    label = "Acqua"
                )
            }
            // The short key "tim" matches only as a whole word, so "ultimo" is not Internet.
            normalized.contains("fibra") || normalized.contains("internet") || normalized.contains("wifi") || normalized.contains("telecom") || Regex("\\btim\\b").containsMatchIn(normalized) || normalized.contains("fastweb") || normalized.contains("vodafone") || normalized.contains("iliad") -> {
                ServiceVisuals(
                    icon = Icons.Default.Wifi,
                    color = Color(0xFF8B5CF6),
                    label = "Internet"
                )
            }
            normalized.contains("tari") || normalized.contains("rifiut") || normalized.contains("spazzatura") || normalized.contains("immondiz") -> {
                ServiceVisuals(
                    icon = Icons.Default.DeleteOutline,
                    color = Color(0xFF10B981),
                    label = "TARI / Rifiuti"
                )
            }
            // This test runs before the home one, so "rata condominio" is labeled Rateizzazione.
            normalized.contains("rata") || normalized.contains("rate") || normalized.contains("finanz") || normalized.contains("prestito") || normalized.contains("klarna") || normalized.contains("paypal") -> {
                ServiceVisuals(
                    icon = Icons.Default.CreditCard,
                    color = Color(0xFFEC4899),
                    label = "Rateizzazione"
                )
            }
            // "casa" is a plain substring test too, so it also fires inside longer words that
            // contain it.
            normalized.contains("condomin") || normalized.contains("casa") || normalized.contains("affitto") || normalized.contains("mutuo") -> {
                ServiceVisuals(
                    icon = Icons.Default.Apartment,
                    color = Color(0xFF6366F1),
                    label = "Condominio / Casa"
                )
            }
            // Checked after the Internet group, so "abbonamento fibra" gets the Internet look;
            // "tv" is a bare substring and fires inside any word containing it.
            normalized.contains("abbonament") || normalized.contains("streaming") || normalized.contains("tv") || normalized.contains("netflix") || normalized.contains("spotify") || normalized.contains("prime") -> {
                ServiceVisuals(
                    icon = Icons.Default.Subscriptions,
                    color = Color(0xFFD946EF),
                    label = "Abbonamento"
                )
            }
            else -> {
                // Reached for null, blank or unrecognised names, so the caller always gets a
                // ServiceVisuals back.
                ServiceVisuals(
                    icon = Icons.AutoMirrored.Filled.ReceiptLong,
                    color = Color(0xFF3B82F6),
                    label = "Utenza / Spesa"
                )
            }
        }
    }
}
