/*
 * Defines the fixed set of settings categories, each bundling the title, subtitle, icon and two
 * colors a settings list needs to draw one row. Declaration order sets each entry's ordinal and
 * the order of entries or values(), so reordering the constants reorders any list built from them
 * and shifts any stored ordinals. Every color is a 32-bit ARGB literal with alpha 0xFF, so all of
 * them are fully opaque.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All five properties are fixed at declaration; there is no mutable state, so entries can be
 * shared freely across compositions.
 */
enum class SettingsCategory(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val iconBgColor: Color,
    val iconTintColor: Color
) {
    /**
     * ACCOUNT and SETUP share the same background literal; equal colors do not make entries equal,
     * because enum constants compare by identity.
     */
    ACCOUNT(
        "Account & Cloud Server",
        "Login Google, server Lightsail, sessione",
        Icons.Default.AccountCircle,
        Color(0xFFE8F0FE),
        Color(0xFF1A73E8)
    ),
    THEME(
        "Tema & Stile Grafico",
        "Palette stagionali e tema Chiaro / Scuro",
        Icons.Default.Palette,
        Color(0xFFE0F2FE),
        Color(0xFF0284C7)
    ),
    /**
     * SECURITY and MONEY_LOVER also share a background literal, so background color alone cannot
     * tell categories apart.
     */
    SECURITY(
        "Sicurezza & Biometria",
        "Impronta, viso, PIN del dispositivo",
        Icons.Default.Fingerprint,
        Color(0xFFE6F4EA),
        Color(0xFF137333)
    ),
    GOOGLE(
        "Automazioni Google",
        "Scansione Gmail, promemoria Tasks",
        Icons.Default.Mail,
        Color(0xFFFCE8E6),
        Color(0xFFD93025)
    ),
    MONEY_LOVER(
        "Money Lover & Finanze",
        "Registrazione spese e bilancio",
        Icons.Default.AccountBalanceWallet,
        Color(0xFFE6F4EA),
        Color(0xFF0F9D58)
    ),
    GEMINI(
        "Scansione IA con Gemini",
        "Analisi profonda email e bollette PDF",
        Icons.Default.AutoAwesome,
        Color(0xFFF3E8FD),
        Color(0xFF9334E6)
    ),
    /**
     * The subtitle includes a bullet character that is rendered as part of the display text.
     */
    NOTIFICATIONS(
        "Notifiche & Background",
        "Google FCM • Consumo batteria zero",
        Icons.Default.NotificationsActive,
        Color(0xFFFEF7E0),
        Color(0xFFB06000)
    ),
    STORAGE(
        "Archivio Locale & Dati",
        "Cache SQLite offline e stato dati",
        Icons.Default.Storage,
        Color(0xFFF1F3F4),
        Color(0xFF5F6368)
    ),
    /**
     * The last constant ends without a semicolon, which Kotlin allows only because the enum
     * declares no members after its entries.
     */
    SETUP(
        "Configurazione Guidata",
        "Riapri il setup iniziale dell'applicazione",
        Icons.Default.Tune,
        Color(0xFFE8F0FE),
        Color(0xFF1967D2)
    )
}
