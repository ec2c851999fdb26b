/*
 * Small Android helpers used by the screens: the role check, starting the tracking service, and
 * intents that share a file, give the camera a file Uri or open the app's system settings. Files
 * reach other apps only as content Uris from the FileProvider used by fileUri, so sharing a report
 * and taking a photo depend on the same provider authority.
 */
package es.lorvevio.buzoneo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import es.lorvevio.buzoneo.tracking.TrackingForegroundService
import java.io.File

/** The roles that get the supervisor screen, as ReportReminderWorker names them. */
fun isManagementRole(role: String?): Boolean = role in setOf("supervisor", "admin")

/** Starts the tracking service; a refused start is only logged. */
fun startTrackingServiceSafely(context: Context) {
    // Every Throwable is caught, so a refusal by the system, such as Android's limit on starting a
    // foreground service from the background, never reaches the caller.
    try {
        ContextCompat.startForegroundService(context, Intent(context, TrackingForegroundService::class.java))
    } catch (error: Throwable) {
        Log.w("IG1MainActivity", "No se pudo iniciar el tracking.", error)
    }
}

/**
 * getUriForFile throws IllegalArgumentException when no provider with this authority covers the
 * file's directory.
 */
private fun Context.fileUri(file: File): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)

/** Offers the downloaded report to other apps through the FileProvider. */
fun shareReportFile(context: Context, file: File, title: String) {
    val uri = context.fileUri(file)
    // Falls back to a generic binary type when the provider cannot tell; the read-grant flag lets
    // the receiving app open the Uri.
    val intent = Intent(Intent.ACTION_SEND)
        .setType(context.contentResolver.getType(uri) ?: "application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets a context that is not an activity start the chooser.
    context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** A new file in cacheDir/photos for the camera to write into. */
fun Context.createPhotoUri(): Uri {
    // The millisecond timestamp gives each photo its own name.
    val file = File(cacheDir, "photos/foto-${System.currentTimeMillis()}.jpg")
    // Creates the photos folder on first use; the parent is never null because the path names one.
    file.parentFile!!.mkdirs()
    return fileUri(file)
}

/** The app's system settings, where background location is granted from Android 11. */
fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** The app's notification settings. */
fun openNotificationSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
