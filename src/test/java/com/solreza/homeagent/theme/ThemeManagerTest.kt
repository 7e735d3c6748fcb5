/*
 * Checks that ThemeManager's season and mode reach HomeAgentTheme's colour scheme inside a real
 * Compose activity, that a change recomposes it, and that both choices are kept in settings and
 * read back by init.
 */
package com.solreza.homeagent.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import com.solreza.homeagent.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun chosenSeasonAndModeAreAppliedAndSurviveInit() {
        val db = TestSupport.freshDatabase(context)
        // init runs before the setters, as it would on launch.
        ThemeManager.init(context)
        ThemeManager.setSeason(context, SeasonTheme.AUTUMN)
        ThemeManager.setMode(context, "light")

        // Written from inside the composition, so it follows each recomposition.
        var primary = Color.Unspecified
        com.solreza.homeagent.Ui.bindComposeToThisTest()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { HomeAgentTheme { primary = MaterialTheme.colorScheme.primary } }
        // Runs pending frames and recompositions before the colour is read.
        com.solreza.homeagent.Ui.idle()
        assertEquals(AutumnLightTokens.primary, primary)

        // A change recomposes the theme.
        ThemeManager.setMode(context, "dark")
        com.solreza.homeagent.Ui.idle()
        assertEquals(AutumnDarkTokens.primary, primary)

        // Kept in the settings: a new init reads them back.
        assertEquals("AUTUMN", db.getSetting("theme_season"))
        db.setSetting("theme_season", "MATERIAL")
        ThemeManager.init(context)
        // The season comes back from the edited setting, and the mode from the value stored by
        // setMode.
        assertEquals(SeasonTheme.MATERIAL to "dark", ThemeManager.activeSeason to ThemeManager.activeMode)
    }
}
