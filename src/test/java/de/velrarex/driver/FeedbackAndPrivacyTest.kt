/*
 * Tests two composables on their own. One is the feedback dialog, which sends through a logged-in
 * TestSession's submitFeedback to the stub server; the stored report is read from SessionRoutes.
 * The other is the privacy link, where Robolectric's shadow application shows which activity the
 * tap started, or whether none could be.
 */
package de.velrarex.driver

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.SessionRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackAndPrivacyTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = hosted(rule)

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
    }

    @Test
    fun suggestionIsStoredWithAReference() {
        val session = TestSession.loggedIn()
        var closed = false
        // The first lambda records that the dialog asked to close. The second passes the session's
        // submitFeedback as the send function.
        rule.setContent { FeedbackDialog({ closed = true }, session::submitFeedback) }
        // The dialog's single toggleable control is switched, and the stored type below shows it
        // as improvement_suggestion.
        rule.onNode(isToggleable()).tap()
        // Typed with surrounding spaces; the stored title "Karte" shows they are trimmed before
        // sending.
        rule.onNodeWithText("Betreff").performTextInput("  Karte  ")
        rule.onNodeWithText("Beschreibung").performTextInput("Bitte größere Schrift in der Karte.")
        rule.onNodeWithText("Senden").tap()
        // Waits for the confirmation with a reference that starts with FB-.
        rule.waitFor("Gespeichert. Vorgang: FB-")
        // single() also proves the report was stored exactly once.
        val report = SessionRoutes.feedback.single()
        assertEquals("improvement_suggestion", report.getString("type"))
        assertEquals("Karte", report.getString("title"))
        rule.onNodeWithText("Abbrechen").tap()
        assertTrue(closed)
    }

    @Test
    fun privacyLinkOpensTheBrowserOrShowsTheAddress() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        rule.setContent { DriverAppPrivacyLink() }
        rule.onNodeWithText("Datenschutzhinweise").tap()
        // nextStartedActivity returns the Intent the tap started.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://transport-company.example/datenschutz-fahrer-app/", opened.dataString)
        // Without any app that shows web pages, the address is shown instead.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("Datenschutzhinweise").tap()
        rule.waitFor("Browser nicht verfügbar.")
    }
}
