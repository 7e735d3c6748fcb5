/*
 * Checks the biometric lock. canAuthenticate follows what the shadowed BiometricManager reports.
 * BiometricLockScreen calls onUnlock only after the prompt session succeeds, which the test
 * simulates with ShadowBiometricPrompt.
 */
package com.solreza.homeagent.ui.screens.lock

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricLockTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun canAuthenticateOnlyWithEnrolledBiometrics() {
        val shadow = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        shadow.setCanAuthenticate(false)
        // With no authenticator available, the lock is not offered.
        assertFalse(canAuthenticate(context))
        shadow.setCanAuthenticate(true)
        shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        // Once a strong biometric is available, authentication is possible.
        assertTrue(canAuthenticate(context))
    }

    @Test
    fun lockScreenUnlocksAfterASuccessfulPrompt() {
        var unlocked = false
        com.solreza.homeagent.Ui.bindComposeToThisTest()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BiometricLockScreen(onUnlock = { unlocked = true }) }
        com.solreza.homeagent.Ui.idle()
        // Showing the lock screen alone does not unlock it.
        assertFalse(unlocked)

        // Completes the open prompt session successfully; onUnlock runs after Ui.idle.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        com.solreza.homeagent.Ui.idle()
        assertTrue(unlocked)
    }
}
