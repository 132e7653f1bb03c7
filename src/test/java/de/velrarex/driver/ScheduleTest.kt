/*
 * Checks DriverScheduleScreen and fetchSchedule against tours added to TourRoutes. The screen
 * first shows today's tours from one reply, then the seven-day view, a tour's details and the
 * leave page. The schedule also belongs to the driver it was fetched for. The screen is composed
 * directly with a logged-in TestSession, without MainActivity.
 */
package de.velrarex.driver

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import de.velrarex.driver.stubs.TourRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = hosted(rule)

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        DriverAppVisibility.foreground = true
    }

    @Test
    fun scheduleShowsTheWeekOpensATourAndLeave() {
        val session = TestSession.loggedIn()
        // One tour today in loading state and one in three days in approach state.
        TourRoutes.addTour(StubServer.DRIVER, state = "loading")
        TourRoutes.addTour(StubServer.DRIVER, state = "approach", inDays = 3)
        rule.setContent { DriverScheduleScreen(session, {}, {}) }
        rule.waitFor("Beladung")
        // Today's list came in one reply: the tour in three days is not on it.
        rule.onAllNodesWithText("Anfahrt").assertCountEquals(0)
        rule.onNodeWithText("7 Tage").tap()
        rule.waitFor("Anfahrt")
        rule.waitFor("Angenommen")
        rule.waitFor("Beladung")
        // Three tours in the week: the two added above and one whose state reads Angenommen, which
        // the test did not add.
        assertEquals(3, rule.onAllNodesWithText("Einzelheiten und Unterlagen").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("Einzelheiten und Unterlagen")[0].tap()
        rule.waitFor("Deine Tour")
        rule.onNodeWithText("Zurück").tap()
        rule.waitFor("Meine Tourenplanung")
        rule.onNodeWithText("Fahrerabwesenheit für mich melden").tap()
        rule.waitFor("Mein Urlaub")
    }

    @Test
    fun scheduleBelongsToTheDriverWhoOpenedIt() {
        val session = TestSession.loggedIn()
        val other = TestSession.loggedIn("review")
        // Each session fetches with its own verified actor and device generation.
        val own = session.fetchSchedule(true, session.verifiedActor(), session.deviceGeneration()).map { it.id }
        val theirs = other.fetchSchedule(true, other.verifiedActor(), other.deviceGeneration()).map { it.id }
        assertEquals(1, own.size)
        // The two drivers' schedules share no tour id.
        assertEquals(emptySet<String>(), own.toSet() intersect theirs.toSet())
        // A schedule opened for another driver is refused before anything is read.
        assertThrows(DriverWelcomeUnauthorized::class.java) {
            // This session's own device generation but the other driver's actor: the mismatch is
            // refused with DriverWelcomeUnauthorized.
            session.fetchSchedule(false, other.verifiedActor(), session.deviceGeneration())
        }
    }
}
