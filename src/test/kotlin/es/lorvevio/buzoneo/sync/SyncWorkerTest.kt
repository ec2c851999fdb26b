/*
 * Runs SyncWorker by hand over a cleared database with Ana logged in, and checks its result for a
 * good GPS batch and for a failing one.
 */
package es.lorvevio.buzoneo.sync

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private val dao get() = Ig1Database.get(app).dao()

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Clearing the tables and logging in run on the IO dispatcher, because Room refuses the
        // main thread.
        runBlocking(Dispatchers.IO) {
            Ig1Database.get(app).clearAllTables()
            app.repository.login("ana@demo.test", "ana12345", false)
        }
    }

    /**
     * Points are stamped with the current time, so they count as today's and are sent rather than
     * dropped.
     */
    private fun point(campaignId: String) = QueuedGpsPoint(
        campaignId = campaignId, latitude = 40.415, longitude = -3.705, accuracy = 5.0, altitude = null, speed = null,
        heading = null, batteryLevel = 80, provider = "gps", connectionStatus = "offline", isMocked = false,
        recordedAt = OffsetDateTime.now().toString(),
    )

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    @Test
    fun syncsQueuedPoints() = runBlocking {
        app.repository.enqueueGps(point("cmp1"))
        assertEquals(Result.success(), runWorker())
        assertEquals(0, dao.pendingGpsCount())
    }

    @Test
    fun retriesWhenBatchFails() = runBlocking {
        app.repository.enqueueGps(point("no-such-campaign"))
        assertEquals(Result.retry(), runWorker())
        assertEquals(1, dao.pendingGpsCount())
    }
}
