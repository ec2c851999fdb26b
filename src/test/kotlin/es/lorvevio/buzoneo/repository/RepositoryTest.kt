/*
 * Tests BuzoneoRepository end to end under Robolectric, against BackendStub and the shared Room
 * database. It covers the stored session, the GPS queue sync, remote command handling and lenient
 * JSON decoding. Each test starts from a reset backend and empty tables, so no test depends on
 * another's order.
 */
package es.lorvevio.buzoneo.repository

import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.remote.DeviceCommandDto
import es.lorvevio.buzoneo.data.remote.MapWorkerDto
import es.lorvevio.buzoneo.data.security.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import java.time.OffsetDateTime
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    /**
     * These are getters, so each access reads the application's current repository and the
     * database singleton rather than values captured at construction.
     */
    private val repository get() = app.repository
    private val db get() = Ig1Database.get(app)

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        // Room refuses the main thread; the database outlives each test's application.
        thread { db.clearAllTables() }.join()
    }

    /**
     * Only the campaign and the time vary; the null campaign is the one that reaches the free map.
     */
    private fun point(campaignId: String?, recordedAt: OffsetDateTime) = QueuedGpsPoint(
        campaignId = campaignId, latitude = 40.415, longitude = -3.705, accuracy = 5.0, altitude = null, speed = 1.0,
        heading = null, batteryLevel = 80, provider = "gps", connectionStatus = "online", isMocked = false,
        recordedAt = recordedAt.toString(),
    )

    @Test
    fun loginKeepsTheSessionAcrossInstances() = runBlocking {
        repository.login("ana@demo.test", "ana12345", remember = true)
        val store = TokenStore(app)
        val reopened = BuzoneoRepository(app, ApiClient.create(store), db, store)
        assertTrue(reopened.hasSession())
        assertEquals("worker", reopened.workerRole())
        assertEquals("w1", reopened.currentUser()?.worker?.id)
        assertEquals("ana@demo.test", reopened.rememberedEmail())
        // The kept token authorises later calls.
        assertEquals(listOf("cmp1", "cmp2"), reopened.campaigns().map { it.id })
    }

    @Test
    fun syncPendingSendsTodaysPointsCountsFailuresAndDropsOtherDays() = runBlocking {
        repository.login("ana@demo.test", "ana12345", remember = false)
        val now = OffsetDateTime.now().withHour(10)
        repository.enqueueGps(point("cmp1", now.minusMinutes(2)))
        repository.enqueueGps(point("cmp1", now.minusMinutes(1)))
        repository.enqueueGps(point(null, now.minusMinutes(1)))
        repository.enqueueGps(point("missing", now.minusMinutes(1)))
        repository.enqueueGps(point("cmp1", now.minusDays(1)))

        val summary = repository.syncPending(deviceName = "Pixel")

        assertEquals(1, summary.failedBatches)
        assertNotNull(summary.lastError)
        assertNotNull(repository.platformErrorMessage())
        // Only the failed point stays queued; yesterday's was dropped unsent.
        assertEquals(1, repository.pendingCount())
        assertEquals(2, repository.campaignMap("cmp1").segments.sumOf { it.points.size })
        assertEquals(1, repository.freeMap().segments.sumOf { it.points.size })
        val attempts = withContext(Dispatchers.IO) {
            db.query("SELECT attempts FROM queued_gps_points WHERE campaignId = 'missing'", null).use { it.moveToFirst(); it.getInt(0) }
        }
        assertEquals(1, attempts)
    }

    @Test
    fun processRemoteCommandsAppliesAndAcknowledgesEachCommand() = runBlocking {
        // Logs in as Sara to send the command to w1, then back in as Ana, so the command is
        // processed as the worker it targets.
        suspend fun supervisorSends(command: String, campaignId: String?) {
            repository.login("sara@demo.test", "sara12345", remember = false)
            repository.sendSupervisorCommand("w1", command, campaignId)
            repository.login("ana@demo.test", "ana12345", remember = false)
        }
        // A separate client lists the commands still pending; an empty list means each command was
        // acknowledged.
        val api = ApiClient.create(TokenStore(app))

        supervisorSends("start_campaign", "cmp1")
        assertTrue(repository.processRemoteCommands())
        assertEquals("cmp1", repository.activeCampaign())
        assertTrue(api.commands().data.isEmpty())

        supervisorSends("start_free", null)
        assertTrue(repository.processRemoteCommands())
        assertNull(repository.activeCampaign())

        supervisorSends("finish_distribution", null)
        // Unlike the two start commands, finish_distribution makes processRemoteCommands return
        // false and leaves tracking disabled.
        assertFalse(repository.processRemoteCommands())
        assertFalse(repository.isTrackingEnabled())
        assertTrue(api.commands().data.isEmpty())
    }

    @Test
    fun flexibleSerializersReadNumbersAndStrings() {
        val fromNumbers = ApiClient.json.decodeFromString(
            DeviceCommandDto.serializer(), """{"id":7,"command":"start_campaign","campaign_id":12}""",
        )
        assertEquals("7", fromNumbers.id)
        assertEquals("12", fromNumbers.campaignId)
        val fromStrings = ApiClient.json.decodeFromString(
            MapWorkerDto.serializer(), """{"id":"w1","name":"Ana","battery_level":"85"}""",
        )
        assertEquals("w1", fromStrings.id)
        assertEquals(85, fromStrings.batteryLevel)
        assertEquals(64, ApiClient.json.decodeFromString(MapWorkerDto.serializer(), """{"id":1,"name":"A","battery_level":64.0}""").batteryLevel)
        assertNull(ApiClient.json.decodeFromString(DeviceCommandDto.serializer(), """{"id":"c1","command":"start_free","campaign_id":null}""").campaignId)
    }
}
