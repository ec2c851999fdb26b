/*
 * Builds the app's single repository at process start from the context, a token store shared by
 * the API client and the repository, and the Room database singleton. It then registers two
 * periodic WorkManager jobs that run only while a network is connected: a sync every 15 minutes
 * and report reminders every 6 hours. Each job is enqueued under a unique name, so repeated
 * launches never stack duplicate jobs.
 */
package es.lorvevio.buzoneo

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.security.TokenStore
import es.lorvevio.buzoneo.repository.BuzoneoRepository
import es.lorvevio.buzoneo.sync.ReportReminderWorker
import es.lorvevio.buzoneo.sync.SyncWorker
import java.util.concurrent.TimeUnit

class Ig1BuzoneoApplication : Application(), Configuration.Provider {
    // WorkManager initialises on demand from this, as no manifest provider starts it.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Assigned only in onCreate, so reading it earlier throws; other classes can read it but not
     * replace it.
     */
    lateinit var repository: BuzoneoRepository
        private set

    override fun onCreate() {
        super.onCreate()
        val store = TokenStore(this)
        repository = BuzoneoRepository(this, ApiClient.create(store), Ig1Database.get(this), store)
        // The repository is built before the workers are scheduled, so it exists by the time a
        // worker can run.
        scheduleReliableSync()
        scheduleReportReminders()
    }

    private fun scheduleReliableSync() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE applies this request to an already enqueued job of the same name instead of
        // adding a second one.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "ig1-reliable-sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    private fun scheduleReportReminders() {
        val request = PeriodicWorkRequestBuilder<ReportReminderWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            ReportReminderWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
