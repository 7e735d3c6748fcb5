/*
 * Keeps the app behind the platform's biometric or screen-lock prompt. canAuthenticate lets a
 * caller check whether that prompt can work on this device. BiometricLockScreen draws a
 * full-screen cover and opens the prompt through showPrompt once on entry and again from either
 * button. All of them use the same AUTHENTICATORS set, and the screen passes onUnlock through
 * unchanged, so taking the cover away is up to the caller.
 */
package com.solreza.homeagent.ui.screens.lock

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Strong or weak biometrics, or the device's PIN, pattern or password.
private const val AUTHENTICATORS = Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL

/** True when the device can show the biometric / device-credential prompt (API 30 and later). */
fun canAuthenticate(context: Context): Boolean {
    // Below Android 11 the combined authenticator flags cannot be used, so the lock reports itself
    // unavailable instead of calling them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    // A missing system service also counts as no lock, rather than failing on null.
    val manager = context.getSystemService(BiometricManager::class.java) ?: return false
    // Any other status, such as no hardware or nothing enrolled, counts as unavailable.
    return manager.canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
}

/** Asks the platform's prompt; only a successful authentication calls onUnlock. */
private fun showPrompt(context: Context, onUnlock: () -> Unit) {
    // This repeats the check in canAuthenticate; on older versions the call does nothing and the
    // screen stays locked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    BiometricPrompt.Builder(context)
        .setTitle("Sblocca Home Agent")
        .setSubtitle("Usa la biometria o il blocco schermo")
        .setAllowedAuthenticators(AUTHENTICATORS)
        .build()
        .authenticate(CancellationSignal(), context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            // Errors, failed attempts and cancellation are not overridden, so they leave the lock
            // in place; the main executor runs this, so onUnlock may change UI state.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlock()
        })
}

/** Covers the app until the user authenticates; the prompt opens at once and again on request. */
@Composable
fun BiometricLockScreen(onUnlock: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, the prompt opens once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { showPrompt(context, onUnlock) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Surface(modifier = Modifier.size(96.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                BiometricLockScreenParts.lockIcon()
            }
            Spacer(Modifier.height(24.dp))
            Text("Home Agent è bloccata", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(32.dp))
            // Each button builds a new prompt with its own CancellationSignal, so it works after
            // an earlier prompt was dismissed.
            TextButton(onClick = { showPrompt(context, onUnlock) }, content = BiometricLockScreenParts.fingerprintButtonContent)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { showPrompt(context, onUnlock) }, content = BiometricLockScreenParts.unlockButtonLabel)
        }
    }
}
