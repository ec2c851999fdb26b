/*
 * Runs ReportReminderWorker directly against BackendStub and checks notification 3101: a
 * supervisor with a fresh day archive is reminded once, and a worker is not. All work is cancelled
 * first so that the app's periodic works cannot run in between.
 */
package es.lorvevio.buzoneo.sync

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class ReportReminderWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    /**
     * Builds the worker without WorkManager scheduling and runs doWork to completion on the test
     * thread.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<ReportReminderWorker>(app).build().doWork() }

    @Test
    fun supervisorIsRemindedOncePerArchiveState() = runBlocking {
        app.repository.login("sara@demo.test", "sara12345", false)
        app.repository.createReportArchive("day", null, LocalDate.now().toString())
        assertEquals(Result.success(), runWorker())
        assertNotNull(shadowOf(notifications).getNotification(3101))
        notifications.cancelAll()
        // After the notification is cleared, a second run over the unchanged archive posts
        // nothing, so the reminder comes once per archive state.
        assertEquals(Result.success(), runWorker())
        assertNull(shadowOf(notifications).getNotification(3101))
    }

    @Test
    fun workerGetsNoReminder() = runBlocking {
        app.repository.login("sara@demo.test", "sara12345", false)
        app.repository.createReportArchive("day", null, LocalDate.now().toString())
        // The archive exists, but the session now belongs to the worker, so no reminder is posted.
        app.repository.login("ana@demo.test", "ana12345", false)
        assertEquals(Result.success(), runWorker())
        assertNull(shadowOf(notifications).getNotification(3101))
    }
}
