/*
 * Logs in through MainActivity's form with the seed accounts, then checks where each role lands
 * and how bad credentials are reported. FreshAppRule, at order 0, resets static state and
 * BackendStub before the compose rule at order 1 launches the activity.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** L1 through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0)
    val freshApp = FreshAppRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The fields and the button are found by their visible labels, and typing goes into the node
     * matching each label.
     */
    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }

    /**
     * The login answer comes over the network, so this polls the semantics tree for up to 10 s
     * instead of asserting at once.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun workerLandsOnTheWorkerScreen() {
        logIn("ana@demo.test", "ana12345")
        // The worker screen's tabs.
        waitForText("Fotos")
        compose.onNodeWithText("Centro de control").assertDoesNotExist()
    }

    @Test
    fun supervisorLandsOnTheSupervisorScreen() {
        logIn("sara@demo.test", "sara12345")
        waitForText("Centro de control")
    }

    @Test
    fun wrongCredentialsShowTheError() {
        logIn("ana@demo.test", "wrong")
        waitForText("Correo o contraseña incorrectos.")
        // A failed login leaves the form on screen.
        compose.onNodeWithText("Entrar").assertExists()
    }
}
