/*
 * Drives TrackingForegroundService through simulated GPS fixes under Robolectric and checks three
 * things: the queued rows, the stored last location and outside-zone notification 2002. Each test
 * logs Ana in, starts cmp1, then creates and starts the service. Each fix goes through the shadow
 * LocationManager, and the main looper is idled so the listener fires. The service scope's
 * children are then joined before any assertion.
 */
package es.lorvevio.buzoneo.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.Ig1Database
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class TrackingForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private val repository get() = app.repository
    private lateinit var service: TrackingForegroundService
    /**
     * Base of every fix's wall-clock time, so the offsets given to fix are relative to the test's
     * start.
     */
    private val start = System.currentTimeMillis()

    /** Ana tracks cmp1 (zone lat 40.41..40.42, lng -3.71..-3.70); the battery reads 80 %. */
    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Sets the battery reading that the queued row's batteryLevel must show as "80".
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runBlocking(Dispatchers.IO) {
            Ig1Database.get(app).clearAllTables()
            repository.login("ana@demo.test", "ana12345", false)
            repository.startCampaign("cmp1")
        }
        // Calls create and then startCommand with start id 1, as in a normal start; get returns
        // the instance whose scope settle reads.
        service = Robolectric.buildService(TrackingForegroundService::class.java).create().startCommand(0, 1).get()
        settle()
    }

    /** Waits for the service's coroutines (start-up sync, fix handling) to finish. */
    private fun settle() = runBlocking {
        // Reads the private scope field by reflection and joins the jobs launched so far;
        // coroutines started after this snapshot are not awaited.
        val field = TrackingForegroundService::class.java.getDeclaredField("scope").apply { isAccessible = true }
        (field.get(service) as CoroutineScope).coroutineContext.job.children.toList().joinAll()
    }

    /** A GPS fix dated [at] ms after the test began (the LocationManager passes on fixes 3 s apart). */
    private fun fix(latitude: Double, longitude: Double, at: Long = 0) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = start + at
            // Elapsed time follows the offset but is kept at zero or above, so a fix dated in the
            // past still gets an elapsed time of 0.
            elapsedRealtimeNanos = TimeUnit.MILLISECONDS.toNanos(at.coerceAtLeast(0))
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
        settle()
    }

    private fun queuedRows(): List<Map<String, String?>> = runBlocking(Dispatchers.IO) {
        Ig1Database.get(app).query("SELECT * FROM queued_gps_points", null).use { cursor ->
            buildList {
                // Every column is read as a string or null, so latitude compares as "40.415".
                while (cursor.moveToNext()) add(cursor.columnNames.associateWith { cursor.getString(cursor.getColumnIndexOrThrow(it)) })
            }
        }
    }

    private fun alertTitle() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(2002)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun fixBecomesQueuedPointAndOneWithin5SecondsIsNot() {
        fix(40.415, -3.705)
        val row = queuedRows().single()
        assertEquals("cmp1", row["campaignId"])
        assertEquals("40.415", row["latitude"])
        assertEquals("80", row["batteryLevel"])
        listOf("accuracy", "altitude", "speed", "heading", "provider", "connectionStatus", "recordedAt")
            .forEach { assertTrue(it, row[it] != null) }
        assertEquals(40.415 to -3.705, repository.lastLocation())

        fix(40.4151, -3.705, at = 4_000)
        assertEquals(40.4151 to -3.705, repository.lastLocation())
        assertEquals(1, queuedRows().size)
    }

    /** The warning rule runs on the wall clock, so this test waits 10 s. */
    @Test
    fun farOutsideFixAlertsAndThreeCountedFixesOver10SecondsForceTheWarning() {
        // 40.44 lies north of the zone's upper latitude of 40.42, so the first fix already raises
        // the alert. The fixes at 0, 5 and 10 s are all counted, and the third, 10 s after the
        // first, switches the title to the stronger warning.
        fix(40.44, -3.705)
        assertEquals("Fuera de zona de reparto", alertTitle())
        Thread.sleep(5_000)
        fix(40.4401, -3.705, at = 5_000)
        assertEquals("Fuera de zona de reparto", alertTitle())
        Thread.sleep(5_000)
        fix(40.4402, -3.705, at = 10_000)
        assertEquals("Revisa tu zona de reparto", alertTitle())
    }

    /** Norte's second zone is a Feature whose geometry is null: the fix is checked against the first one. */
    @Test
    fun zoneWithoutGeometryLeavesTheFixCheckedAndQueued() {
        // With cmp2 started, the same in-zone position raises the alert and is still queued under
        // cmp2.
        runBlocking(Dispatchers.IO) { repository.startCampaign("cmp2") }
        fix(40.415, -3.705)
        assertEquals("Fuera de zona de reparto", alertTitle())
        assertEquals("cmp2", queuedRows().single()["campaignId"])
    }

    @Test
    fun staleFixIsDropped() {
        // A fix dated 31 minutes before the test began is neither queued nor kept as the last
        // location.
        fix(40.415, -3.705, at = -31 * 60_000L)
        assertTrue(queuedRows().isEmpty())
        assertNull(repository.lastLocation())
    }
}
