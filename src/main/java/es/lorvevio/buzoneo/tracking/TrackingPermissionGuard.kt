package es.lorvevio.buzoneo.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Comprueba los permisos de ubicación que necesita el tracking:
 *
 * - Siempre: `ACCESS_FINE_LOCATION` (o, como mínimo, `ACCESS_COARSE_LOCATION`).
 * - Android 10+: `ACCESS_BACKGROUND_LOCATION` explícito, separado del permiso de primer
 *   plano.
 */
object TrackingPermissionGuard {

    /**
     * Either grant passes, so coarse alone is enough and tracking can run with only approximate
     * positions.
     */
    fun hasForegroundLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Comprueba el permiso explícito de ubicación en segundo plano en Android 10+. */
    fun hasBackgroundLocation(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Q is Android 10 (API 29), the first release with a separate background location
            // permission.
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Antes de Android 10 el permiso de primer plano ya incluía el fondo.
            true
        }

    /**
     * ¿Puede el proceso volver a arrancar el foreground service de ubicación
     * (p. ej. tras un reinicio del móvil)?
     *
     * Exige los permisos de ubicación de primer plano y de fondo. El permiso
     * `POST_NOTIFICATIONS` no se comprueba.
     */
    fun canStartFromBoot(context: Context): Boolean =
        hasForegroundLocation(context) && hasBackgroundLocation(context)

}
