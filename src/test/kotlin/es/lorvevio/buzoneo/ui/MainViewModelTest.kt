/*
 * Drives MainViewModel directly against BackendStub, logged in as a worker, with no UI. setUp logs
 * in without remembering the session and waits for the campaign list. waitFor alternates draining
 * the main looper with short real sleeps, because replies come back on other threads.
 */
package es.lorvevio.buzoneo.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private lateinit var viewModel: MainViewModel

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        // Built on the test's Application, whose repository the assertions read.
        viewModel = MainViewModel(app)
        viewModel.login("ana@demo.test", "ana12345", remember = false)
        waitFor { viewModel.state.value.campaigns.isNotEmpty() }
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // After 10 s the check throws, with the whole state in its message.
            check(System.currentTimeMillis() < deadline) { "Condition not met: ${viewModel.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aFailedCallSetsTheErrorAndChangesNothing() {
        // The backend rejects this id, so the call must set the error and leave tracking off in
        // both the state and the repository.
        viewModel.startCampaign("missing")
        waitFor { viewModel.state.value.error != null }
        assertEquals("Campaña no encontrada.", viewModel.state.value.error)
        assertFalse(viewModel.state.value.trackingEnabled)
        assertFalse(app.repository.isTrackingEnabled())
    }

    @Test
    fun settingsAreKeptAndReadBackByTheRepository() {
        viewModel.setOutsideZoneAlertIntervalSeconds(30)
        viewModel.setOutsideZoneSoundEnabled(false)
        viewModel.setMeetingPointSoundEnabled(false)
        assertEquals(30, app.repository.outsideZoneAlertIntervalSeconds())
        assertFalse(app.repository.isOutsideZoneSoundEnabled())
        assertFalse(app.repository.isMeetingPointSoundEnabled())
        // A fresh view model must read the kept settings back when it is constructed.
        val restored = MainViewModel(app).state.value
        assertEquals(30, restored.outsideZoneAlertIntervalSeconds)
        assertFalse(restored.outsideZoneSoundEnabled)
    }

    @Test
    fun theMapRefreshStopsWhenTheMapCloses() {
        viewModel.loadCampaignMap("cmp1")
        waitFor { viewModel.state.value.mapData != null }
        viewModel.closeMap()
        // Two refresh intervals later no load has put the map back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // A real pause lets a load started on another thread finish, and the next idle would then
        // deliver its result.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(viewModel.state.value.mapData)
    }
}
