package es.lorvevio.buzoneo.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.sync.SyncWorker

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Encola siempre un sync, aunque el tracking no esté activo.
        enqueueSync(context)

        // Fails with ClassCastException unless the application object is an Ig1BuzoneoApplication.
        val repository = (context.applicationContext as Ig1BuzoneoApplication).repository

        // Solo reanuda el tracking si estaba encendido antes del reinicio Y la app conserva
        // los permisos de ubicación en primer plano y en segundo plano. Si el arranque del
        // servicio falla, limpia el estado local del tracking.
        if (repository.isTrackingEnabled() &&
            TrackingPermissionGuard.canStartFromBoot(context)
        ) {
            // Any failure, not only one specific exception, clears the local flag so the app never
            // reports tracking as active with no service running.
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, TrackingForegroundService::class.java),
                )
            } catch (throwable: Throwable) {
                Log.e(TAG, "No se pudo reanudar tracking tras reinicio.", throwable)
                repository.stopTrackingLocal()
            }
        }
    }

    private fun enqueueSync(context: Context) {
        // This is a plain enqueue, not unique work, so every broadcast adds another one-time sync
        // that waits until a network connection exists.
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    companion object {
        private const val TAG = "IG1BootReceiver"
    }
}
