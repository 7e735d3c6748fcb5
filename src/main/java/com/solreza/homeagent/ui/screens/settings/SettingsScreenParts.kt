/*
 * Builds the fixed, stateless bits of the settings screen: icons, Italian labels, an about block
 * and a session notice. Each is a val holding a composable lambda, created once when the object is
 * first used. Callers hand these same instances to the slot parameters of buttons, text fields,
 * cards and dialogs. The lambda's receiver type decides where it fits: RowScope ones go into
 * button content, ColumnScope into card content, and plain ones into icon, label or title slots.
 * No entry reads or changes state, so their order of use does not matter.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Stateless composable pieces shared by the settings screen. */
internal object SettingsScreenParts {
  /**
   * This slot holds only an icon, with no text beside it, so its content description is what
   * screen readers announce. The auto-mirrored arrow flips in right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro")
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Cerca")
  }

  /**
   * The ColumnScope receiver lets this be passed as card content. The receiver itself is unused;
   * the nested Column supplies the 16 dp inner padding and stacks the three lines.
   */
  internal val aboutCardContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(16.dp)) {
      Text(
          "Home Agent per Android",
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleSmall)
      // The secondary lines use onSurfaceVariant and a smaller style, so they read as less
      // prominent than the bold title.
      Text(
          "Design Material You \u2022 Google Pixel 11 / Android 17",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
      Text(
          "Target SDK: Android 15/16/17 (API 36)",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
    }
  }

  /**
   * Button labels in this object share one layout: an 18 dp icon, then an 8 dp gap, then text.
   * Keep new labels to the same sizes so buttons line up.
   */
  internal val changeGoogleAccountLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Cambia o Riconnetti Account Google")
  }

  /**
   * The host and port fields get their label and leading icon through separate lambdas, one for
   * each text field slot.
   */
  internal val serverHostLabel: @Composable () -> Unit = {
    Text("Host Dominio HTTPS")
  }

  internal val serverHostIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Computer, contentDescription = null)
  }

  internal val serverPortLabel: @Composable () -> Unit = {
    Text("Porta Server")
  }

  internal val serverPortIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Numbers, contentDescription = null)
  }

  /**
   * The icon's description is null because the text next to it already names the action, so screen
   * readers skip the icon.
   */
  internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Disconnetti Account")
  }

  /**
   * The text colours are onPrimaryContainer, so this notice expects to sit on a primaryContainer
   * surface; on another background the contrast is not assured.
   */
  internal val sessionProtectionNotice: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(
          Icons.Default.Shield,
          contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = MaterialTheme.colorScheme.primary)
      Spacer(Modifier.width(12.dp))
      Column(modifier = Modifier) {
        Text(
            "Protezione Sessioni & CIE ID",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(2.dp))
        // The body is drawn at 85% alpha of the container's content colour, which keeps it below
        // the bold heading.
        Text(
            "L'app non si blocca durante la comparsa del riempimento password di sistema o durante l'autenticazione biometrica della CIE, preservando la sessione del browser e le pagine aperte in AdER e PagoPA.",
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall)
      }
    }
  }

  internal val reconnectGoogleLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Riconnetti Google (Permessi Drive & Tasks)")
  }

  /**
   * This label has no icon, unlike the other button labels here.
   */
  internal val configureLoginLabel: @Composable RowScope.() -> Unit = {
    Text("Configura Login")
  }

  internal val restartSetupLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Avvia Configurazione Guidata")
  }

  /**
   * The error tint marks logout as the destructive choice in the confirmation dialog.
   */
  internal val logoutDialogIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Logout,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error)
  }

  internal val logoutDialogTitle: @Composable () -> Unit = {
    Text("Disconnetti Account")
  }

  /**
   * Confirm and cancel take RowScope lambdas because they fill the dialog's button content slots.
   */
  internal val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Disconnetti")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Annulla")
  }
}
