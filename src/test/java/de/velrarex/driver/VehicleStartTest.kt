/*
 * Runs the whole app through MainActivity: login, the home menu, the vehicle screen and a loading
 * plan. For a second account, the login needs a one-time code and leads to the vehicle
 * specification flow.
 */
package de.velrarex.driver

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Vehicles and loading plans from the start of the app, through the home menu. */
@RunWith(RobolectricTestRunner::class)
class VehicleStartTest {
    /**
     * An empty rule that sets no content; it works on the composition of the activity launched in
     * start.
     */
    val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = hosted(compose)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        // Launched after the server reset, so the app starts against fresh server state.
        scenario = ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext<Application>(), MainActivity::class.java))
    }

    /**
     * Closing the activity lets the next test launch its own.
     */
    @After
    fun stop() = scenario.close()

    /**
     * Waits up to 20 s, twice the limit the screen tests use.
     */
    private fun await(text: String) = compose.waitFor(text, 20_000)

    private fun tap(text: String) = compose.tapEnabled(text, timeout = 20_000)

    @Test
    fun driverOpensVehiclesAndALoadingPlanFromTheHomeMenu() {
        await("Anmelden")
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID")).performTextReplacement("fahrer")
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim")
        tap("Anmelden")
        await("Angemeldet · bereit")
        tap("Menü")
        tap("Fahrzeug")
        await("Transporter · HB-CT 2401")
        tap("Zur Fahrerübersicht")
        tap("Menü")
        tap("Ladeort")
        tap("Ladeanweisung öffnen")
        await("Halt 1 · Laden: Lager Süd")
    }

    @Test
    fun aDriverWhomTheServerOffersItGetsTheSpecificationFlow() {
        await("Anmelden")
        // This account is asked for a one-time code after the first login attempt.
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID")).performTextReplacement("fahrer2fa")
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim")
        tap("Anmelden")
        await("Sechsstelliger Einmalcode")
        // The password is entered again together with the six-digit code before the second
        // attempt.
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim")
        compose.onNode(hasSetTextAction() and hasText("Sechsstelliger Einmalcode")).performTextInput("123456")
        tap("Anmelden")
        await("Angemeldet · bereit")
        tap("Menü")
        tap("Fahrzeug")
        tap("Neues Fahrzeug melden")
        // The button that opens the specification form is present for this account.
        await("Angaben zur Prüfung senden")
    }
}
