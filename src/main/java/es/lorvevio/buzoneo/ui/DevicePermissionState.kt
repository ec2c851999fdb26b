/*
 * Snapshot of five device permission flags, combined into a single all-granted check.
 */
package es.lorvevio.buzoneo.ui

internal data class DevicePermissionState(
    val foregroundLocation: Boolean,
    val backgroundLocation: Boolean,
    val camera: Boolean,
    val notifications: Boolean,
    val batteryExemption: Boolean,
) {
    /**
     * False if any one flag is false, e.g. camera denied.
     */
    val allSystemPermissionsActive: Boolean
        get() = foregroundLocation &&
            backgroundLocation &&
            camera &&
            notifications &&
            batteryExemption
}
