package es.lorvevio.buzoneo.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.R
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.ui.MainActivity

class ReportReminderWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as Ig1BuzoneoApplication).repository
        // Other roles get no reminders, and returning success keeps them from retrying.
        if (repository.workerRole() !in setOf("supervisor", "admin")) {
            return Result.success()
        }

        // Any repository failure retries. The returns inside this lambda leave doWork directly.
        return runCatching {
            // Only the single most urgent undownloaded archive gets a reminder: expiring today
            // first, then fewest days left, with a null day count sorting as 99.
            val archive = repository.reportArchives()
                .filter { it.status == "generated" && it.downloadedAt.isNullOrBlank() }
                .sortedWith(
                    compareByDescending<ReportArchiveDto> { it.expiresToday == true }
                        .thenBy { it.daysLeft ?: 99 }
                )
                .firstOrNull()
                ?: return Result.success()

            // The key changes whenever the archive or its expiry state changes, so each day count
            // reminds once: "42:false:3" then "42:false:2" both notify, but a rerun with
            // "42:false:2" stays silent.
            val reminderKey = "${archive.id}:${archive.expiresToday}:${archive.daysLeft}"
            val preferences = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            if (preferences.getString(KEY_LAST_REMINDER, null) == reminderKey) {
                return Result.success()
            }

            // The key is stored before notifying, so a retry after a failed notify never posts the
            // same reminder twice.
            preferences.edit().putString(KEY_LAST_REMINDER, reminderKey).apply()
            notifyArchive(archive.title, archive.expiresToday == true, archive.daysLeft)
            Result.success()
        }.getOrElse { Result.retry() }
    }

    private fun notifyArchive(title: String?, expiresToday: Boolean, daysLeft: Int?) {
        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Informes pendientes",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        val intent = Intent(applicationContext, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            3011,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val text = if (expiresToday) {
            "Caduca hoy. Descargalo aqui o no podra recuperarse."
        } else {
            "Pendiente de descarga. Caduca en ${daysLeft ?: "pocos"} dias."
        }

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text Incluye rutas, fotos y datos del informe."))
            .setPriority(if (expiresToday) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // A fixed ID makes each reminder replace the previous one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val WORK_NAME = "ig1-report-reminders"
        private const val PREF_NAME = "ig1_report_reminders"
        private const val KEY_LAST_REMINDER = "last_key"
        private const val CHANNEL_ID = "ig1_report_downloads"
        private const val NOTIFICATION_ID = 3101
    }
}
