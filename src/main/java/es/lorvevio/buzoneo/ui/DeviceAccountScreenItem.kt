/*
 * Draws the device and account screen as a lazy list item and turns its buttons into system
 * actions. The basic permissions go through the multi-permission launcher, and background location
 * goes either to app settings or to the single-permission launcher, depending on API level. The
 * battery and notification buttons open settings pages, and logout is passed through as given.
 */
package es.lorvevio.buzoneo.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.tracking.BatteryOptimizationHelper

internal class DeviceAccountScreenItem(private val state: MainUiState, private val activeCampaign: CampaignDto?, private val permissionState: DevicePermissionState, private val basicPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val context: Context, private val backgroundPermission: ManagedActivityResultLauncher<String, Boolean>, private val onLogout: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        DeviceAccountScreen(state = state, campaign = activeCampaign, permissionState = permissionState, onRequestSystemPermissions = {
            basicPermissions.launch(buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                add(Manifest.permission.CAMERA)
                // Notifications need runtime consent only from API 33, so they are added only
                // there; on older versions the array has three entries.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            }.toTypedArray())
        }, onRequestBackgroundLocation = {
            // Desde Android 11 a localización en segundo plano concédese nos axustes da app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openAppSettings(context)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only API 29 reaches this launcher. Below it neither branch runs and the tap does
                // nothing, because background location was not a separate permission before
                // Android 10.
                backgroundPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }, onRequestBatteryOptimization = {
            BatteryOptimizationHelper.openBatteryOptimizationRequest(context)
        }, onRequestNotifications = {
            openNotificationSettings(context)
        }, onLogout = onLogout)
    }

}
