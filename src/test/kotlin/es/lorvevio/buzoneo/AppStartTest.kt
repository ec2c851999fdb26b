/*
 * Starts the real Application under Robolectric and checks that each of the two unique periodic
 * works is registered exactly once.
 */
package es.lorvevio.buzoneo

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Application builds the repository and schedules both periodic works once each. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationSchedulesSyncAndReportReminders() {
        val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
        // The result is ignored; the call only reaches the application's repository before
        // WorkManager is queried.
        app.repository.hasSession()
        val workManager = WorkManager.getInstance(app)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("ig1-reliable-sync").get().size)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("ig1-report-reminders").get().size)
    }
}
