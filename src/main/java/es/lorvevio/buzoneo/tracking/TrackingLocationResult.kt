/*
 * Handles one batch of location updates inside the tracking foreground service. Each location for
 * which freshLocationTimeMillis returns a time becomes the last known position, gets a campaign
 * zone check, and is turned into a GPS point. That point is queued only when shouldQueueGps allows
 * it, and is offered for live publishing either way. After the batch, the due sync, command and
 * meeting-point polls run.
 */
package es.lorvevio.buzoneo.tracking

import android.annotation.SuppressLint
import android.os.Build
import com.google.android.gms.location.LocationResult
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint

@SuppressLint("MissingPermission")
internal suspend fun TrackingForegroundService.handleLocationResult(result: LocationResult) {
    val repository = (application as Ig1BuzoneoApplication).repository
    // If tracking was switched off, the notifications and the service stop before any point is
    // recorded.
    if (!repository.isTrackingEnabled()) {
        stopTrackingNotifications()
        stopSelf()
        return
    }
    // The campaign is read once, so every point in the batch carries the same id.
    val campaignId = repository.activeCampaign()
    result.locations.forEach { location ->
        val freshProviderMillis = freshLocationTimeMillis(location.time)
            ?: return@forEach

        repository.setLastLocation(location.latitude, location.longitude)
        checkCampaignZoneAlert(
            repository = repository,
            campaignId = campaignId,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.toDouble(),
        )

        val point = QueuedGpsPoint(
            campaignId = campaignId,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy.toDouble(),
            altitude = location.altitude,
            speed = location.speed.toDouble(),
            heading = location.bearing.toDouble(),
            batteryLevel = readBatteryLevel(),
            provider = location.provider,
            connectionStatus = if (isNetworkAvailable()) "online" else "offline",
            isMocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                location.isMock
            } else {
                // Below Android 12 the older mock flag is read instead.
                @Suppress("DEPRECATION")
                location.isFromMockProvider
            },
            recordedAt = operationalTimestamp(freshProviderMillis),
        )
        // Solo se encola el punto si supera los filtros de shouldQueueGps; la posición
        // en vivo se publica igualmente.
        if (shouldQueueGps(
                campaignId = campaignId,
                latitude = location.latitude,
                longitude = location.longitude,
                recordedAt = freshProviderMillis,
            )
        ) {
            repository.enqueueGps(point)
        }
        publishLiveIfDue(repository, campaignId, point)
    }
    syncIfDue(repository)
    pollCommandsIfDue(repository)
    val lastLocation = result.locations.lastOrNull()
    // This uses the batch's last location even if it was skipped as not fresh, and passes nulls
    // when the batch is empty.
    pollMeetingPointIfDue(repository, lastLocation?.latitude, lastLocation?.longitude)
}
