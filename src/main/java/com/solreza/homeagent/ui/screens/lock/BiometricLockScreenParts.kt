/*
 * Provides three reusable composable lambdas for a lock screen: a centered lock icon, an icon-only
 * fingerprint button body and a text label for an unlock button. The two RowScope lambdas match
 * the content slot that Material3 buttons take, so they can be passed straight in as a button's
 * content.
 */
package com.solreza.homeagent.ui.screens.lock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object BiometricLockScreenParts {
  /**
   * Fills whatever space its parent gives it and centers a 48dp lock; the null content description
   * makes accessibility services skip the icon as decorative.
   */
  internal val lockIcon: @Composable () -> Unit = {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(imageVector =
            Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(48.dp), tint =
            MaterialTheme.colorScheme.onPrimaryContainer)
      }
    }

  /**
   * Has no text beside it, so the content description is the only thing a screen reader announces
   * for this button.
   */
  internal val fingerprintButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Fingerprint,
          contentDescription = "Sblocca con biometria",
          modifier = Modifier.size(44.dp),
          tint = MaterialTheme.colorScheme.primary)
    }

  internal val unlockButtonLabel: @Composable RowScope.() -> Unit = {
      Text("Accedi all'app")
    }
}
