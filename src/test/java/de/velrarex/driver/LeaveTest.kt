/*
 * Tests the leave screen DriverLeaveScreen with its local DriverLeaveJournal and the stub
 * LeaveRoutes. A new request picks its dates in the platform DatePickerDialog and must be stored
 * once, after which the journal entry is gone. A request already in the journal when the screen
 * opens is only looked up at first. It is resent under its same command only when the driver asks,
 * or it is adopted when the server already holds it. Other tests cover paging by fifty records and
 * leaving the screen once the server no longer knows the login.
 */
package de.velrarex.driver

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.LeaveRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LeaveTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = hosted(rule)
    private lateinit var session: DriverSessionClient

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        DriverAppVisibility.foreground = true
    }

    /**
     * The journal is keyed by the confirmed actor, so it reads the same entry the screen writes.
     */
    private fun journal() = DriverLeaveJournal(ApplicationProvider.getApplicationContext(), session.confirmedActor())

    /**
     * A pending request from today to two days later, under a fresh random command id.
     */
    private fun pending(note: String) =
        PendingDriverLeave(session.confirmedActor(), UUID.randomUUID().toString(), DriverLeaveProtocol.today(), DriverLeaveProtocol.today().plusDays(2), note)

    private fun show() {
        rule.setContent { DriverLeaveScreen(session, {}, {}) }
    }

    private fun waitFor(text: String) = rule.waitFor(text)

    /** Opens the date button's picker and confirms day in it. */
    private fun pick(button: String, day: LocalDate) {
        rule.onNodeWithText(button, substring = true).tap()
        // The tap on the date button has just opened this picker.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from 0, so March (monthValue 3) is passed as 2.
        dialog.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the dialog's callback on the main looper so the chosen day reaches the screen
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newRequestIsStoredOnceAndShown() {
        show()
        waitFor("Keine eigenen Anträge auf dieser Seite.")
        val first = DriverLeaveProtocol.today().plusDays(3)
        pick("Erster Urlaubstag", first)
        pick("Letzter Urlaubstag", first.plusDays(2))
        rule.onNodeWithText("Hinweis (optional)").performTextInput("Familienfeier")
        rule.onNode(isToggleable()).tap()
        rule.onNodeWithText("Urlaub beantragen").tap()
        waitFor("Antrag gespeichert · Beantragt")
        // single() fails unless exactly one record was stored for the request.
        val stored = LeaveRoutes.leaves.single()
        assertEquals(StubServer.DRIVER, stored.actor)
        assertEquals("Familienfeier", stored.record.getString("note"))
        assertEquals(first.toString(), stored.record.getString("start_date"))
        assertEquals(first.plusDays(2).toString(), stored.record.getString("end_date"))
        // The journal entry is gone once the server's record came back.
        assertNull(journal().read())
        waitFor("Familienfeier")
    }

    @Test
    fun listPagesByFifty() {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        // Stores 51 approved records, one per day starting tomorrow, with notes "Tag 0" to "Tag
        // 50".
        repeat(51) { day ->
            val date = DriverLeaveProtocol.today().plusDays(day + 1L).toString()
            LeaveRoutes.leaves += LeaveRoutes.Leave(StubServer.DRIVER, UUID.randomUUID().toString(), "", JSONObject()
                .put("id", UUID.randomUUID().toString()).put("start_date", date).put("end_date", date).put("note", "Tag $day")
                .put("state", "approved").put("state_label", "Genehmigt").put("revision", 2).put("created_at", now).put("updated_at", now))
        }
        show()
        // "Tag 50", the latest date, is on the first page, and "Tag 0", the earliest, is on the
        // next.
        waitFor("Tag 50")
        // The first page holds 50 of the 51 records.
        assertEquals(50, rule.onAllNodesWithText("Genehmigt").fetchSemanticsNodes().size)
        rule.onNodeWithText("Weiter").tap()
        waitFor("Tag 0")
        // The one remaining record is on the second page.
        assertEquals(1, rule.onAllNodesWithText("Genehmigt").fetchSemanticsNodes().size)
    }

    @Test
    fun pendingRequestIsCheckedAndResentUnchanged() {
        val first = pending("erster Versuch")
        journal().begin(first)
        show()
        // The restored request is only looked up, never sent again by itself.
        waitFor("Der Ausgang ist noch offen.")
        // The lookup has not stored anything on the server.
        assertEquals(0, LeaveRoutes.leaves.size)
        // The box opens once the list has loaded after the lookup.
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isToggleable()).tap()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Erneut übertragen") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Erneut übertragen").tap()
        waitFor("Antrag gespeichert · Beantragt")
        // The resend carries the journaled command, not a new one.
        assertEquals(first.command, LeaveRoutes.leaves.single().command)
        assertNull(journal().read())
    }

    @Test
    fun checkAdoptsARequestTheServerAlreadyStored() {
        val first = pending("schon angekommen")
        journal().begin(first)
        show()
        waitFor("Der Ausgang ist noch offen.")
        // The first send reached the server after all.
        DriverLeaveApi(session, session.confirmedActor(), session.deviceGeneration()).send(first)
        rule.onNodeWithText("Status jetzt sicher prüfen").tap()
        waitFor("Antrag gespeichert · Beantragt")
        // The check adopts the server's record rather than storing the request a second time.
        assertEquals(1, LeaveRoutes.leaves.size)
        assertNull(journal().read())
        // After adoption the form is back to a new request.
        rule.onNode(hasText("Neuer Antrag")).assertExists()
    }

    @Test
    fun anEndedLoginLeavesTheScreen() {
        var expired = false
        rule.setContent { DriverLeaveScreen(session, { expired = true }, {}) }
        waitFor("Keine eigenen Anträge auf dieser Seite.")
        // The server forgets every token, as when the login ended elsewhere.
        StubServer.reset()
        // waitForIdle inside the poll lets the screen's callback run before expired is read.
        rule.waitUntil(10_000) { rule.waitForIdle(); expired }
    }
}
