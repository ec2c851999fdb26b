package es.lorvevio.buzoneo.sync

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.tracking.TrackingForegroundService
import es.lorvevio.buzoneo.tracking.TrackingPermissionGuard

class SyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val repository = (applicationContext as Ig1BuzoneoApplication).repository
        return try {
            if (!repository.hasSession()) {
                // Recovery is tried once. Without a session afterwards, remote commands are
                // skipped but pending data still syncs.
                repository.recoverSession()
            }

            val shouldActivateTracking = if (repository.hasSession()) {
                repository.processRemoteCommands()
            } else {
                false
            }
            if (shouldActivateTracking) {
                // A failed tracking session is ignored so it never blocks the sync below.
                runCatching { repository.ensureRemoteTrackingSession() }
            }

            val summary = repository.syncPending(Build.MODEL)

            if (shouldActivateTracking && TrackingPermissionGuard.hasForegroundLocation(applicationContext)) {
                // Start failures are only logged, so the sync summary alone decides the result.
                try {
                    ContextCompat.startForegroundService(
                        applicationContext,
                        Intent(applicationContext, TrackingForegroundService::class.java)
                    )
                } catch (error: Throwable) {
                    Log.w("IG1SyncWorker", "No se pudo activar tracking remoto.", error)
                }
            }

            // Keeps retrying until no batch failed and no events remain pending.
            if (summary.failedBatches > 0 || summary.pendingEvents > 0) {
                Result.retry()
            } else {
                Result.success()
            }
        } catch (error: Throwable) {
            Result.retry()
        }
    }
}
