/*
 * Checks BootReceiver after a simulated reboot, with tracking on for cmp1 and both location
 * permissions granted. The receiver should start TrackingForegroundService, and turn tracking off
 * when the start is refused.
 */
package es.lorvevio.buzoneo.tracking

import android.Manifest
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

    /** Tracking was on before the reboot, with both location permissions kept. */
    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        WorkManager.getInstance(app).cancelAllWork().result.get()
        runBlocking {
            app.repository.login("ana@demo.test", "ana12345", false)
            app.repository.startCampaign("cmp1")
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    @Test
    fun bootStartsTrackingService() {
        BootReceiver().onReceive(app, boot)
        // The shadow application records started service intents instead of running them, and the
        // next recorded intent must name the tracking service.
        assertEquals(TrackingForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun failedStartClearsTrackingFlag() {
        // This wrapper's startForegroundService always throws, as when the system refuses a start.
        // onReceive must catch the exception, or the test fails, and must clear the tracking flag.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName = throw IllegalStateException("Arranque denegado")
        }
        BootReceiver().onReceive(refusing, boot)
        assertFalse(app.repository.isTrackingEnabled())
    }
}
