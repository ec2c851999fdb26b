/*
 * Draws the permissions screen as a lazy list item and maps each of its four request buttons to a
 * system action. These are a combined request for location, camera and, where needed,
 * notifications; background location by API level; and the battery and notification settings
 * pages. The callback bodies match those of the device account item, minus logout.
 */
package es.lorvevio.buzoneo.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.tracking.BatteryOptimizationHelper

internal class PermissionsScreenItem(private val permissionState: DevicePermissionState, private val basicPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val context: Context, private val backgroundPermission: ManagedActivityResultLauncher<String, Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PermissionsScreen(state = permissionState, onRequestSystemPermissions = {
            basicPermissions.launch(buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                add(Manifest.permission.CAMERA)
                // Notifications join the request only on API 33 and above, where they need runtime
                // consent; on older versions the array has three entries.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            }.toTypedArray())
        }, onRequestBackgroundLocation = {
            // Desde Android 11 a localización en segundo plano concédese nos axustes da app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openAppSettings(context)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only API 29 reaches this launcher; below it the tap does nothing.
                backgroundPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }, onRequestBatteryOptimization = {
            BatteryOptimizationHelper.openBatteryOptimizationRequest(context)
        }, onRequestNotifications = {
            openNotificationSettings(context)
        })
    }

}
