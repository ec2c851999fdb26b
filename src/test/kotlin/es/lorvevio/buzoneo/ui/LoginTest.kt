package es.lorvevio.buzoneo.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** L1 through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The default view-model factory keeps the first Application it saw in a static field, while
     * each Robolectric test has its own; it is dropped so the activity's view model gets this one.
     */
    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() = scenario.close()

    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }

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
        compose.onNodeWithText("Entrar").assertExists()
    }
}
