package es.lorvevio.buzoneo.tracking

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Asks the system to exempt the app from battery optimisation, so tracking keeps running with the
 * screen off.
 */
object BatteryOptimizationHelper {
    /**
     * Opens the system request for this package; where no activity handles it, the list of
     * battery-optimisation settings opens instead.
     */
    @SuppressLint("BatteryLife")
    fun openBatteryOptimizationRequest(context: Context) {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(request)
        } catch (error: ActivityNotFoundException) {
            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
