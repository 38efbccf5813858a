/*
 * Robolectric UI tests that launch MainActivity on a 960x540 landscape configuration and check the
 * start-up path: the application class, the request to start the server service, the seeded
 * settings row and the standby screen. The database and ViewModel update on other threads, so
 * waitFor polls a condition while running the main looper, and textMatching builds a matcher over
 * a node's text values for the clock and date.
 */
package com.melrovo.signage

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.melrovo.signage.domain.StandbyMode
import com.melrovo.signage.domain.UpdateSettingsRequest
import com.melrovo.signage.server.NetworkUtils
import com.melrovo.signage.server.SignageServerService
import com.melrovo.signage.ui.player.SignageViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStartTest {

    /**
     * The rule launches MainActivity before each test, so every test begins at app start.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each access reads the application that Robolectric created for the current
     * test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>() as SignageApplication
    /**
     * Shown when no playlist matches the current time; the tests expect a database with no
     * playlists.
     */
    private val standbyMessage = "Nenhuma playlist ativa para o horário atual."

    /** Idles the main looper until [done] holds, giving Room's IO threads real time (bounded). */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Ten seconds in nanoseconds; once past it the assertion fails the test instead of looping
        // forever.
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(10)
            // Running the main looper delivers results that IO threads posted back to it.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Lets Compose recompose with the new state before the caller asserts on nodes.
        rule.waitForIdle()
    }

    /**
     * True when any of the node's text values matches the whole regex, not just a part of it.
     */
    private fun textMatching(regex: Regex) = SemanticsMatcher("text matches $regex") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { regex.matches(it.text) }
    }

    @Test
    fun startBuildsAppInsertsDefaultsStartsServerAndShowsPlayer() {
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is SignageApplication)
        // Reads the intent recorded when the app asked to start the service; Robolectric does not
        // actually run it.
        val service = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, SignageServerService::class.java), service.component)

        // The default settings row is written asynchronously at start, so the test polls until the
        // DAO returns it.
        waitFor("default settings row") { runBlocking { app.database.settingsDao().getSettings() } != null }
        rule.onNodeWithText(standbyMessage).assertExists()
    }

    @Test
    fun standbyShowsClockDateUrlAndQrUnlessBlack() {
        // Built with the same IP lookup as the screen and with 8080, so this line depends on the
        // default port.
        val url = NetworkUtils.buildServerUrl(NetworkUtils.getLocalIpAddress(), 8080)
        rule.onNodeWithText(standbyMessage).assertExists()
        rule.onNodeWithText(url).assertExists()
        rule.onNodeWithText("painel web em $url", substring = true).assertExists()
        rule.onNodeWithContentDescription("QR Code de acesso ao painel web $url").assertExists()
        rule.onNode(textMatching(Regex("\\d{2}:\\d{2}"))).assertExists()
        // A capitalized weekday, a comma, a one- or two-digit day, "de" and a month name, e.g.
        // "Segunda-feira, 3 de março".
        rule.onNode(textMatching(Regex("\\p{Lu}[\\p{L}-]*, \\d{1,2} de \\p{L}+"))).assertExists()

        // The write goes straight to the repository; the screen only sees it through the
        // ViewModel, hence the wait on its state.
        runBlocking { app.repository.updateSettings(UpdateSettingsRequest(standbyMode = StandbyMode.BLACK)) }
        // Scoped to the activity, so this is the same ViewModel instance the screen reads.
        val viewModel = ViewModelProvider(rule.activity)[SignageViewModel::class.java]
        waitFor("black standby") { viewModel.uiState.value.settings.standbyMode == StandbyMode.BLACK }
        // Substring matching, so none of these texts may appear anywhere inside any node.
        for (text in listOf(standbyMessage, url, "PAINEL DE CONTROLE WEB")) {
            rule.onNodeWithText(text, substring = true).assertDoesNotExist()
        }
    }
}
