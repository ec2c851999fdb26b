/*
 * Runs GPS tracking as a foreground service. On start it checks that tracking is enabled and
 * location permission is granted, posts an ongoing notification, requests high-accuracy fused
 * location updates, and resumes the remote session and pending sync in the background. Each
 * location result goes to handleLocationResult on an IO coroutine scope. The internal members here
 * provide that path's building blocks: gating of queued points and fix timestamps, throttled sync,
 * live publishing, command and meeting-point polling, and the zone alert check. Throttling relies
 * on mutable "last…At" millisecond fields compared against System.currentTimeMillis, so each
 * helper acts at most once per its interval, and alerts use a shared tone generator, vibration and
 * notifications.
 */
package es.lorvevio.buzoneo.tracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.R
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.data.remote.ZoneDto
import es.lorvevio.buzoneo.repository.BuzoneoRepository
import es.lorvevio.buzoneo.sync.SyncWorker
import es.lorvevio.buzoneo.ui.MainActivity
import java.time.Instant
import java.time.ZoneId
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Binding is not supported (onBind returns null), so the service only runs when started. Once
 * running, it returns START_STICKY.
 */
class TrackingForegroundService : Service() {
    /**
     * SupervisorJob keeps one failed result-handling coroutine from cancelling the others.
     * onDestroy cancels the whole scope, so work still in flight stops with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held only by syncIfDue through tryLock. A second caller arriving while a sync runs skips the
     * sync instead of waiting for it.
     */
    private val syncMutex = Mutex()
    /**
     * Assigned in onCreate. onDestroy checks isInitialized before removing updates with it.
     */
    private lateinit var callback: LocationCallback
    /**
     * Zero means nothing has been queued yet, which shouldQueueGps treats as always due.
     */
    private var lastQueuedAt: Long = 0L
    private var lastQueuedLatitude: Double? = null
    private var lastQueuedLongitude: Double? = null
    /**
     * Campaign of the last accepted point. A change of campaign makes the next point due
     * regardless of elapsed time; null and "" count as the same campaign.
     */
    private var lastQueuedCampaignId: String? = null
    /**
     * Set before the network check in syncIfDue, so an offline attempt also starts the 30 s wait.
     */
    private var lastImmediateSyncAt: Long = 0L
    /**
     * Outer rings of the usable zones of cachedCampaignId, as (latitude, longitude) pairs. An
     * empty list disables every zone alert.
     */
    private var cachedPolygons: List<List<Pair<Double, Double>>> = emptyList()
    private var cachedCampaignId: String? = null
    /**
     * Time of the last map fetch, successful or not. Zones are fetched again after 60 s.
     */
    private var cachedZonesAt: Long = 0L
    /**
     * Time of the last regular (non-forced) outside-zone alert, compared against the user-chosen
     * interval.
     */
    private var lastOutsideZoneAlertAt: Long = 0L
    /**
     * Time of the first fix in the current run of reliable fixes more than 1 km outside. Null when
     * no run is open.
     */
    private var outsideBeyondThresholdSinceAt: Long? = null
    /**
     * Number of such fixes in the current run. A forced warning needs at least 3 of them.
     */
    private var outsideBeyondThresholdCount: Int = 0
    /**
     * Position and time of the previous zone check, which isSuspiciousZoneCheckJump compares with
     * the current one. They are overwritten on each check that reaches the jump test.
     */
    private var lastZoneCheckLatitude: Double? = null
    private var lastZoneCheckLongitude: Double? = null
    private var lastZoneCheckAt: Long = 0L
    /**
     * Created on first use on the alarm stream at volume 90. Every alert tone in the service goes
     * through this one instance, and onDestroy releases it.
     */
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_ALARM, 90) }
    /**
     * Limits repeatStrongAlertIfDue to one tone and vibration per 10 s.
     */
    private var lastMeetingAlertAt: Long = 0L
    /**
     * Time of the last meeting-point poll; MEETING_POLL_INTERVAL_MS is measured from it.
     */
    private var lastMeetingPollAt: Long = 0L
    /**
     * Time of the last remote-command poll; COMMAND_POLL_INTERVAL_MS is measured from it.
     */
    private var lastCommandPollAt: Long = 0L
    /**
     * Updated even when publishing is skipped for lack of network.
     */
    private var lastLivePublishedAt: Long = 0L
    /**
     * Limits wrong-direction warnings to one per 10 s.
     */
    private var lastWrongDirectionAlertAt: Long = 0L
    /**
     * Limits the platform-error tone and vibration to one per PLATFORM_ERROR_SOUND_INTERVAL_MS.
     * The notification text still updates on every call.
     */
    private var lastPlatformErrorAlertAt: Long = 0L
    /**
     * Distance to the acknowledged meeting point at the previous poll. Null restarts the trend, so
     * the next poll only records a baseline.
     */
    private var lastMeetingDistanceMeters: Double? = null

    override fun onCreate() {
        super.onCreate()
        // A failure to create the channels is logged but does not abort onCreate, so the callback
        // below is still assigned.
        runCatching { createChannel() }.onFailure {
            Log.e(TAG, "No se pudo crear canal de tracking.", it)
        }
        // Each result runs in its own coroutine on the IO scope, through handleLocationResult in
        // TrackingLocationResult.kt.
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                scope.launch { handleLocationResult(result) }
            }
        }
    }

    /**
     * Steps run in a fixed order: enabled check, permission check, foreground promotion, location
     * request, then the background session resume. Any exception thrown inside the block lands in
     * getOrElse, which clears local tracking and stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // runCatching is inline, so the early returns below exit onStartCommand directly and never
        // reach getOrElse.
        val started = runCatching {
            val repository = (application as Ig1BuzoneoApplication).repository
            // When tracking is disabled, the service stops and asks not to be recreated.
            if (!repository.isTrackingEnabled()) {
                stopSelf()
                return START_NOT_STICKY
            }
            // Without permission the local tracking flag is cleared through stopTrackingLocal
            // before stopping, so that flag and the service stay in step.
            if (!TrackingPermissionGuard.hasForegroundLocation(this)) {
                Log.w(TAG, "No se inicia tracking: faltan permisos de ubicación.")
                repository.stopTrackingLocal()
                stopSelf()
                return START_NOT_STICKY
            }
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ig1)
                .setContentTitle("Buzoneo Pro registrando ubicación")
                .setContentText("Solo durante reparto activo. Toca para volver a la app.")
                .setOngoing(true)
                .build()
            // The service is promoted to the foreground before updates are requested. On Q and
            // later it declares the location service type. Id 1001 is the same id that
            // stopTrackingNotifications cancels.
            ServiceCompat.startForeground(
                this,
                1001,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            )
            // Asks for a fix every 5 s while accepting one as often as every 3 s. No update is
            // delivered until the device has moved at least 4 m.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, GPS_BATCH_INTERVAL_MS)
                .setMinUpdateIntervalMillis(LIVE_LOCATION_INTERVAL_MS)
                .setMinUpdateDistanceMeters(4f)
                .build()
            // Callbacks arrive on the main looper, but each one only launches a coroutine, so no
            // work is done on the main thread.
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(request, callback, mainLooper)
            // The session resume and sync run off the main thread. A failure is only logged and
            // tracking continues.
            scope.launch {
                runCatching {
                    repository.ensureRemoteTrackingSession()
                    repository.syncPending(deviceName = Build.MODEL)
                }.onFailure {
                    Log.w(TAG, "No se pudo reanudar la sesion remota de reparto.", it)
                }
            }
            // After the system kills the service it may recreate it with a null intent, and this
            // method then runs all the checks again.
            START_STICKY
        }
        // A failure while starting clears local tracking, stops the service and returns
        // START_NOT_STICKY so it is not restarted.
        return started.getOrElse {
            Log.e(TAG, "No se pudo iniciar el servicio de tracking.", it)
            (application as Ig1BuzoneoApplication).repository.stopTrackingLocal()
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        // Updates are removed before the scope is cancelled, so no new result is launched onto a
        // cancelled scope. Failures are ignored so teardown always continues.
        runCatching { if (::callback.isInitialized) LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(callback) }
        scope.cancel()
        // Wrapped so a failing release cannot skip super.onDestroy.
        runCatching { toneGenerator.release() }
        super.onDestroy()
    }

    /**
     * Creates two channels. The tracking channel uses low importance, and the alert channel uses
     * high importance with vibration; every zone, meeting, direction and platform-error
     * notification posts to the alert channel. Creating a channel whose id already exists does not
     * duplicate it, so this is safe on every onCreate.
     */
    private fun createChannel() {
        val tracking = NotificationChannel(CHANNEL_ID, "Tracking de reparto", NotificationManager.IMPORTANCE_LOW)
        val alerts = NotificationChannel(ALERT_CHANNEL_ID, "Alertas fuera de zona", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Avisos cuando el repartidor sale del área de reparto asignada."
            enableVibration(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(tracking, alerts))
    }

    /**
     * Hands the sync to WorkManager, which runs it only once a network is connected. Under KEEP, a
     * request made while a sync with this name is still pending or running is dropped, so repeated
     * failures never stack up work.
     */
    private fun enqueueSync() {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(this).enqueueUniqueWork(
            SYNC_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    companion object {
        private const val TAG = "IG1TrackingService"
        // Intervalo mínimo entre publicaciones de ubicación en vivo.
        private const val LIVE_LOCATION_INTERVAL_MS = 3_000L
        // Intervalo mínimo entre puntos GPS encolados.
        private const val GPS_BATCH_INTERVAL_MS = 5_000L
        // Intervalo mínimo entre sincronizaciones inmediatas de pendientes.
        private const val IMMEDIATE_SYNC_INTERVAL_MS = 30_000L
        // Intervalo entre consultas de órdenes remotas.
        private const val COMMAND_POLL_INTERVAL_MS = 10_000L
        /**
         * Meeting-point checks run at most every 10 s, so the distance trend in
         * checkMeetingDirection compares fixes about that far apart.
         */
        private const val MEETING_POLL_INTERVAL_MS = 10_000L
        const val CHANNEL_ID = "ig1_tracking"
        const val ALERT_CHANNEL_ID = "ig1_zone_alerts"
        private const val SYNC_WORK_NAME = "ig1-gps-sync"
        /**
         * Each alert kind has its own id, distinct from the foreground id 1001, so a new alert
         * replaces only the previous alert of the same kind.
         */
        private const val ALERT_NOTIFICATION_ID = 2002
        private const val MEETING_NOTIFICATION_ID = 2003
        private const val WRONG_DIRECTION_NOTIFICATION_ID = 2004
        private const val PLATFORM_ERROR_NOTIFICATION_ID = 2006
        /**
         * Five minutes between platform-error sounds.
         */
        private const val PLATFORM_ERROR_SOUND_INTERVAL_MS = 5 * 60_000L

        /**
         * Accepted window around the current time for a fix timestamp: at most 5 minutes ahead and
         * 30 minutes behind.
         */
        private const val LOCATION_TIME_FUTURE_TOLERANCE_MS = 5 * 60 * 1000L
        private const val LOCATION_TIME_STALE_TOLERANCE_MS = 30 * 60 * 1000L
    }

    /**
     * Returns null when the service is unavailable or when the reported capacity falls outside
     * 0..100, so an unsupported or bogus reading never reaches the caller.
     */
    internal fun readBatteryLevel(): Int? {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val value = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return value?.takeIf { it in 0..100 }
    }

    /**
     * Checks only that the active network declares the internet capability, not that the
     * connection was validated. Returns false if the manager, the network or its capabilities are
     * missing.
     */
    internal fun isNetworkAvailable(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val active = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(active) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Decides whether a fix should be queued. When it should, the fix is recorded as the last
     * queued one, so a true result must be followed by actual queuing. Example with the same
     * campaign and the last point at 10_000: recordedAt 14_000 gives 4_000 < 5_000, so false and
     * nothing is recorded; 15_000 gives true and the state is updated. Non-finite coordinates
     * return false without touching any state.
     */
    internal fun shouldQueueGps(campaignId: String?, latitude: Double, longitude: Double, recordedAt: Long): Boolean {
        if (!latitude.isFinite() || !longitude.isFinite()) return false
        val sameCampaign = (lastQueuedCampaignId ?: "") == (campaignId ?: "")
        // A recordedAt earlier than lastQueuedAt yields a negative gap, so the point is rejected
        // unless the campaign changed.
        val elapsedEnough = lastQueuedAt == 0L || (if (lastQueuedAt > 0L) recordedAt - lastQueuedAt else Long.MAX_VALUE) >= GPS_BATCH_INTERVAL_MS
        val shouldQueue = !sameCampaign || elapsedEnough
        if (shouldQueue) {
            lastQueuedLatitude = latitude
            lastQueuedLongitude = longitude
            lastQueuedAt = recordedAt
            lastQueuedCampaignId = campaignId
        }
        return shouldQueue
    }

    /**
     * Example with now = 1_000_000_000: a raw time of 0 or less returns now; now + 6 min returns
     * null; now − 31 min returns null; now − 10 min is returned unchanged. Null marks the fix as
     * too far from the device clock to be used.
     */
    internal fun freshLocationTimeMillis(rawLocationTime: Long): Long? {
        val now = System.currentTimeMillis()
        if (rawLocationTime <= 0L) return now
        if (rawLocationTime > now + LOCATION_TIME_FUTURE_TOLERANCE_MS) return null
        if (rawLocationTime < now - LOCATION_TIME_STALE_TOLERANCE_MS) return null
        return rawLocationTime
    }

    /**
     * Formats the instant in the device's zone as an ISO-8601 offset date-time, with the numeric
     * offset as the suffix. OffsetDateTime.toString omits seconds when they and the fraction are
     * zero.
     */
    internal fun operationalTimestamp(timeMillis: Long): String =
        Instant.ofEpochMilli(timeMillis)
            .atZone(ZoneId.systemDefault())
            .toOffsetDateTime()
            .toString()

    /**
     * Decides whether to raise an outside-zone alert. It refreshes the zone cache, tests whether
     * the fix is inside any polygon, and measures the distance to the nearest edge otherwise.
     * Fixes that are more than 1 km out and reliable accumulate toward a forced warning. Otherwise
     * a regular alert fires when the fix is outside, reliable and the user-chosen interval has
     * passed since the last one.
     */
    internal suspend fun checkCampaignZoneAlert(
        repository: BuzoneoRepository,
        campaignId: String?,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?
    ) {
        // Without a campaign the cache and the confirmation run are cleared, so the next campaign
        // starts fresh.
        if (campaignId.isNullOrBlank()) {
            cachedCampaignId = null
            cachedPolygons = emptyList()
            resetOutsideZoneConfirmation()
            return
        }
        val now = System.currentTimeMillis()
        // A failed fetch still stamps cachedZonesAt. Zones then stay empty, and no alert fires,
        // for up to 60 s before the next attempt.
        if (cachedCampaignId != campaignId || now - cachedZonesAt > 60_000L) {
            val map = runCatching { repository.campaignMap(campaignId) }.getOrNull()
            cachedCampaignId = campaignId
            cachedZonesAt = now
            // Excluded and forbidden zones are dropped. A point inside only such a zone is
            // therefore treated as outside.
            cachedPolygons = map?.zones
                ?.filter { zone -> zone.type != "excluded" && zone.type != "forbidden" }
                ?.flatMap { zone -> extractPolygons(zone) }
                ?: emptyList()
        }
        // With no polygons the check ends here, before the jump detector records this position.
        if (cachedPolygons.isEmpty()) return

        // Fix con precisión pobre (más de 90 m): no cuenta como salida de zona.
        val poorAccuracy = accuracyMeters != null && accuracyMeters > 90.0

        val inside = cachedPolygons.any { polygon -> pointInsidePolygon(latitude, longitude, polygon) }
        // Inside means distance 0. Otherwise the minimum over all polygons is taken, and
        // Double.MAX_VALUE is used if none yields a distance.
        val distanceToEdge = if (inside) {
            0.0
        } else {
            cachedPolygons
                .map { distanceToPolygonMeters(latitude, longitude, it) }
                .minOrNull()
                ?: Double.MAX_VALUE
        }

        // Runs on every check that gets this far, because it also stores the position the next
        // check compares against.
        val suspiciousJump = isSuspiciousZoneCheckJump(latitude, longitude, now)
        val intervalSeconds = repository.outsideZoneAlertIntervalSeconds()
        // Any value outside the allowed set falls back to 5. For example, 20 becomes a 5 s
        // interval.
        val safeIntervalSeconds = if (intervalSeconds in listOf(5, 10, 15, 30, 60)) intervalSeconds else 5
        val safeIntervalMillis = safeIntervalSeconds * 1000L
        // A severe fix must be more than 1 km from every polygon and not flagged as a jump or as
        // poor accuracy.
        val severeOutside = !inside && distanceToEdge > 1_000.0 && !suspiciousJump && !poorAccuracy
        if (severeOutside) {
            outsideBeyondThresholdSinceAt = outsideBeyondThresholdSinceAt ?: now
            outsideBeyondThresholdCount += 1
        } else if (inside || distanceToEdge <= 1_000.0) {
            resetOutsideZoneConfirmation()
        }

        // Example: severe fixes at 0 s, 4 s and 8 s give count 3, but only 8 s have elapsed, so no
        // warning. A fourth at 12 s forces it. The warning then repeats on every check until a
        // reset, bypassing the user interval.
        val mustForceWarning =
            outsideBeyondThresholdCount >= 3 &&
                outsideBeyondThresholdSinceAt?.let { now - it >= 10_000L } == true
        if (mustForceWarning) {
            // The forced warning uses a longer 1.2 s tone and the action text, and returns before
            // the regular alert path.
            if (repository.isOutsideZoneSoundEnabled()) toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1_200)
            showOutsideZoneNotification(requiresAction = true)
            return
        }
        // The regular alert is throttled by the user interval, and poor-accuracy and jump fixes
        // are skipped.
        if (!inside && !suspiciousJump && !poorAccuracy && now - lastOutsideZoneAlertAt >= safeIntervalMillis) {
            lastOutsideZoneAlertAt = now
            if (repository.isOutsideZoneSoundEnabled()) toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900)
            showOutsideZoneNotification()
        }
    }

    private fun resetOutsideZoneConfirmation() {
        outsideBeyondThresholdSinceAt = null
        outsideBeyondThresholdCount = 0
    }

    /**
     * Flags a fix as a suspicious jump. The previous position is overwritten before the
     * comparison, so the first call only records and returns false. Examples: 200 m in 60 s is
     * true by distance alone; 40 m in 10 s is 4 m/s and true; 40 m in 20 s is 2 m/s and false.
     */
    private fun isSuspiciousZoneCheckJump(latitude: Double, longitude: Double, now: Long): Boolean {
        val previousLatitude = lastZoneCheckLatitude
        val previousLongitude = lastZoneCheckLongitude
        val previousAt = lastZoneCheckAt
        lastZoneCheckLatitude = latitude
        lastZoneCheckLongitude = longitude
        lastZoneCheckAt = now
        if (previousLatitude == null || previousLongitude == null || previousAt <= 0L) return false
        // Clamping to 1 ms keeps two checks within the same millisecond from dividing by zero.
        val seconds = ((now - previousAt).coerceAtLeast(1L) / 1_000.0)
        val distance = distanceMeters(previousLatitude, previousLongitude, latitude, longitude)
        val speedMs = distance / seconds
        // Salto sospechoso: más de 150 m, o al menos 30 m a más de 3,2 m/s.
        return distance > 150.0 || (distance >= 30.0 && speedMs > 3.2)
    }

    /**
     * Haversine great-circle distance in meters on a sphere of radius 6,371 km.
     */
    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * When the repository reports that tracking should not continue, all notifications are removed
     * and the service stops itself.
     */
    private suspend fun processRemoteCommands(repository: BuzoneoRepository) {
        val keepTracking = repository.processRemoteCommands()
        if (!keepTracking) {
            stopTrackingNotifications()
            stopSelf()
        }
    }

    /**
     * Handles the meeting point in two phases. An unacknowledged point keeps an ongoing
     * notification up, with a strong repeated alert if sound is enabled, unless the user
     * suppressed that id. An acknowledged point clears that notification and switches to direction
     * and arrival tracking. A null point does nothing.
     */
    private suspend fun checkMeetingPoint(
        repository: BuzoneoRepository,
        currentLatitude: Double?,
        currentLongitude: Double?
    ) {
        val meeting = repository.meetingPoint() ?: return
        if (!meeting.acknowledged) {
            // The distance trend restarts, so the first poll after acknowledgment only sets a
            // baseline.
            lastMeetingDistanceMeters = null
            // Punto descartado por el usuario: se retira la notificación sin sonar.
            if (repository.suppressedMeetingPointId() == meeting.id) {
                getSystemService(NotificationManager::class.java).cancel(MEETING_NOTIFICATION_ID)
                return
            }
            showMeetingPointNotification(meeting.title)
            // Polls run at most every 10 s and the alert itself is limited to 10 s, so the alert
            // sounds about once per poll while the point is unacknowledged.
            if (repository.isMeetingPointSoundEnabled()) repeatStrongAlertIfDue()
            return
        }
        getSystemService(NotificationManager::class.java).cancel(MEETING_NOTIFICATION_ID)
        // Default radius is 35 m. checkMeetingDirection later clamps it to 15..100 m.
        val requiredRadius = meeting.arrivalRadiusMeters ?: 35.0
        checkMeetingDirection(repository, meeting.id, meeting.latitude, meeting.longitude, currentLatitude, currentLongitude, requiredRadius)
    }

    /**
     * Tracks progress toward an acknowledged meeting point. If the distance grew by more than 20 m
     * since the last poll, a warning is sent, at most every 10 s. Example: 300 m then 325 m warns,
     * while 300 m then 315 m does not. Within the clamped radius it reports arrival: 200 becomes
     * 100 m and 5 becomes 15 m.
     */
    private suspend fun checkMeetingDirection(
        repository: BuzoneoRepository,
        meetingPointId: String,
        targetLatitude: Double,
        targetLongitude: Double,
        currentLatitude: Double?,
        currentLongitude: Double?,
        arrivalRadiusMeters: Double
    ) {
        // Without a current fix neither the trend nor arrival is evaluated, and the stored
        // distance is left as it was.
        if (currentLatitude == null || currentLongitude == null) return
        val now = System.currentTimeMillis()
        val distance = distanceMeters(currentLatitude, currentLongitude, targetLatitude, targetLongitude)
        val previousDistance = lastMeetingDistanceMeters
        lastMeetingDistanceMeters = distance
        if (previousDistance != null && distance > previousDistance + 20.0) {
            val shouldWarn = now - lastWrongDirectionAlertAt >= 10_000L
            if (shouldWarn) {
                lastWrongDirectionAlertAt = now
                if (repository.isMeetingPointSoundEnabled()) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 650)
                    vibrateMeetingAlert()
                }
                showWrongDirectionNotification()
            }
        }
        if (distance > arrivalRadiusMeters.coerceIn(15.0, 100.0)) return
        lastMeetingDistanceMeters = null
        // An arrival failure is ignored. The notifications below are still cancelled.
        runCatching { repository.arriveMeetingPoint(meetingPointId) }
        getSystemService(NotificationManager::class.java).cancel(MEETING_NOTIFICATION_ID)
        getSystemService(NotificationManager::class.java).cancel(WRONG_DIRECTION_NOTIFICATION_ID)
    }

    /**
     * Pattern: no delay, 220 ms on, 120 ms off, 220 ms on, with no repeat (-1). Errors such as a
     * missing vibrator are swallowed. VibratorManager is used from S onward.
     */
    private fun vibrateMeetingAlert() {
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 220, 120, 220), -1))
        }
    }

    /**
     * Runs at most one immediate sync per 30 s. Offline, it posts an error notification and leaves
     * the sync to WorkManager. On a thrown error or any failed batch, the message comes first from
     * the repository's platform error, then from the summary's last error, then from a generic
     * text; the worker is enqueued as well. A clean sync removes the error notification.
     */
    internal suspend fun syncIfDue(repository: BuzoneoRepository) {
        val now = System.currentTimeMillis()
        if (now - lastImmediateSyncAt < IMMEDIATE_SYNC_INTERVAL_MS) return
        // The time check above runs before the lock, so two callers can both pass it. tryLock lets
        // only one of them proceed, and the other returns at once.
        if (!syncMutex.tryLock()) return
        try {
            lastImmediateSyncAt = now
            if (!isNetworkAvailable()) {
                showPlatformErrorNotification("Sin conexion. Buzoneo Pro guardara GPS y fotos en cola hasta recuperar internet.")
                enqueueSync()
                return
            }
            val result = runCatching { repository.syncPending(deviceName = Build.MODEL) }
            result.exceptionOrNull()?.let { Log.w(TAG, "No se pudo sincronizar GPS en primer plano.", it) }
            val summary = result.getOrNull()
            if (summary == null || summary.failedBatches > 0) {
                val message = repository.platformErrorMessage()
                    ?: summary?.lastError?.let { "Hay errores detectados en la plataforma. $it" }
                    ?: "Hay errores detectados en la plataforma. No se pudo confirmar la sincronizacion."
                showPlatformErrorNotification(message)
                enqueueSync()
            } else {
                getSystemService(NotificationManager::class.java).cancel(PLATFORM_ERROR_NOTIFICATION_ID)
            }
        } finally {
            syncMutex.unlock()
        }
    }

    /**
     * The timestamp advances before the network check, so offline attempts also wait 3 s. Publish
     * failures are only logged.
     */
    internal suspend fun publishLiveIfDue(repository: BuzoneoRepository, campaignId: String?, gpsPoint: QueuedGpsPoint) {
        val now = System.currentTimeMillis()
        if (now - lastLivePublishedAt < LIVE_LOCATION_INTERVAL_MS) return
        lastLivePublishedAt = now
        if (!isNetworkAvailable()) return
        runCatching { repository.publishLiveLocation(deviceName = Build.MODEL, campaignId = campaignId, gpsPoint = gpsPoint) }
            .onFailure { Log.w(TAG, "No se pudo publicar ubicacion viva.", it) }
    }

    /**
     * Any failure while processing commands, including stopping the service, is logged and
     * swallowed.
     */
    internal suspend fun pollCommandsIfDue(repository: BuzoneoRepository) {
        val now = System.currentTimeMillis()
        if (now - lastCommandPollAt < COMMAND_POLL_INTERVAL_MS) return
        lastCommandPollAt = now
        runCatching { processRemoteCommands(repository) }
            .onFailure { Log.w(TAG, "No se pudieron consultar ordenes remotas.", it) }
    }

    /**
     * Errors from the meeting-point check, including ones from posting its notifications, are
     * caught here.
     */
    internal suspend fun pollMeetingPointIfDue(
        repository: BuzoneoRepository,
        currentLatitude: Double?,
        currentLongitude: Double?
    ) {
        val now = System.currentTimeMillis()
        if (now - lastMeetingPollAt < MEETING_POLL_INTERVAL_MS) return
        lastMeetingPollAt = now
        runCatching { checkMeetingPoint(repository, currentLatitude, currentLongitude) }
            .onFailure { Log.w(TAG, "No se pudo consultar punto de encuentro.", it) }
    }

    /**
     * Both variants share one id, so the forced warning replaces a regular alert and vice versa.
     * Errors while posting are swallowed.
     */
    private fun showOutsideZoneNotification(requiresAction: Boolean = false) {
        val intent = Intent(this, MainActivity::class.java)
        // All these intents target the same activity. The request code taken from each
        // notification id keeps their PendingIntents separate, and FLAG_UPDATE_CURRENT refreshes
        // an existing one.
        val contentIntent = PendingIntent.getActivity(
            this,
            ALERT_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle(if (requiresAction) "Revisa tu zona de reparto" else "Fuera de zona de reparto")
            .setContentText(if (requiresAction) "Estas a mas de 1 km. La app mantiene el registro y avisa para corregir la ruta." else "Vuelve al area marcada en el mapa de la campana.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(ALERT_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Ongoing and not auto-cancelled. It stays until it is cancelled on suppression,
     * acknowledgment, arrival, or by stopTrackingNotifications.
     */
    private fun showMeetingPointNotification(title: String) {
        val intent = Intent(this, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(
            this,
            MEETING_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle(title)
            .setContentText("Abre la app y confirma el punto de encuentro actual.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .setAutoCancel(false)
            .build()
        // Posting is not wrapped here, so a failure propagates to the runCatching in
        // pollMeetingPointIfDue.
        getSystemService(NotificationManager::class.java).notify(MEETING_NOTIFICATION_ID, notification)
    }

    /**
     * Auto-cancels when tapped and is replaced on each new warning. It is also cleared on arrival.
     */
    private fun showWrongDirectionNotification() {
        val intent = Intent(this, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(
            this,
            WRONG_DIRECTION_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle("Corrige la ruta al punto de encuentro")
            .setContentText("Te estás alejando del punto indicado. Revisa la navegación andando.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(WRONG_DIRECTION_NOTIFICATION_ID, notification)
    }

    /**
     * The notification is reposted on every call with the newest message. Sound and vibration
     * happen at most every 5 minutes, and no user sound setting is checked. The short text is cut
     * to 140 characters while the expanded style shows the full message.
     */
    private fun showPlatformErrorNotification(message: String) {
        val intent = Intent(this, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(
            this,
            PLATFORM_ERROR_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val now = System.currentTimeMillis()
        if (now - lastPlatformErrorAlertAt >= PLATFORM_ERROR_SOUND_INTERVAL_MS) {
            lastPlatformErrorAlertAt = now
            runCatching {
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1_200)
                vibrateMeetingAlert()
            }
        }
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle("Hay errores detectados en la plataforma")
            .setContentText(message.take(140))
            .setStyle(NotificationCompat.BigTextStyle().bigText("$message\nAbre Buzoneo Pro para confirmar o reportar el problema."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setOngoing(false)
            .setContentIntent(contentIntent)
            .setAutoCancel(false)
            .build()
        getSystemService(NotificationManager::class.java).notify(PLATFORM_ERROR_NOTIFICATION_ID, notification)
    }

    /**
     * Shared 10 s throttle for the unacknowledged meeting-point alarm.
     */
    private fun repeatStrongAlertIfDue() {
        val now = System.currentTimeMillis()
        if (now - lastMeetingAlertAt < 10_000L) return
        lastMeetingAlertAt = now
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1_200)
        vibrateMeetingAlert()
    }

    /**
     * Cancels the foreground notification 1001 and every alert id, so nothing stays on screen
     * after remote commands stop tracking.
     */
    internal fun stopTrackingNotifications() {
        runCatching {
            getSystemService(NotificationManager::class.java).apply {
                cancel(1001)
                cancel(ALERT_NOTIFICATION_ID)
                cancel(MEETING_NOTIFICATION_ID)
                cancel(WRONG_DIRECTION_NOTIFICATION_ID)
                cancel(PLATFORM_ERROR_NOTIFICATION_ID)
            }
        }
    }

    /**
     * The root may be a feature holding "geometry" or a bare geometry. Only the outer (first) ring
     * of each polygon is used, so holes count as inside. Other geometry types, and a feature whose
     * geometry is null, give no polygons.
     */
    private fun extractPolygons(zone: ZoneDto): List<List<Pair<Double, Double>>> {
        val root = geojsonObject(zone) ?: return emptyList()
        // When "geometry" is missing or not an object, the root itself is read as the geometry.
        val geometry = root["geometry"] as? JsonObject ?: root
        val type = geometry["type"]?.jsonPrimitive?.content ?: return emptyList()
        val coordinates = geometry["coordinates"]?.jsonArray ?: return emptyList()
        return when (type) {
            "Polygon" -> listOfNotNull((coordinates.firstOrNull() as? JsonArray)?.extractRing())
            "MultiPolygon" -> coordinates.mapNotNull { item ->
                val poly = item as? JsonArray
                (poly?.firstOrNull() as? JsonArray)?.extractRing()
            }
            else -> emptyList()
        }
    }

    /**
     * Accepts either an embedded JSON object or a string holding JSON text. JsonNull is rejected
     * up front, before the string-parsing fallback would read its content.
     */
    private fun geojsonObject(zone: ZoneDto): JsonObject? {
        if (zone.geojson is JsonNull) return null
        return runCatching { zone.geojson.jsonObject }.getOrNull()
            ?: runCatching { Json.parseToJsonElement(zone.geojson.jsonPrimitive.content).jsonObject }.getOrNull()
    }

    // Anillo GeoJSON [lng, lat] convertido a pares (lat, lng); null si tiene menos de 3 puntos.
    private fun JsonArray.extractRing(): List<Pair<Double, Double>>? {
        // Points whose first two entries are not numbers are skipped, and entries beyond the
        // second are ignored.
        val points = mapNotNull { point ->
            val coords = point as? JsonArray ?: return@mapNotNull null
            val lng = coords.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val lat = coords.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            lat to lng
        }
        // Fewer than 3 usable points yields null, so the caller's listOfNotNull or mapNotNull
        // drops that ring.
        return points.takeIf { it.size >= 3 }
    }

    /**
     * Even-odd ray casting with longitude as x and latitude as y. A horizontal ray toward
     * increasing longitude toggles the result at each edge it crosses. Example: for the ring
     * (0,0), (0,1), (1,1), (1,0) and the point (0.5, 0.5), only the edge at longitude 1 lies east
     * of the point, so one crossing means inside. A repeated closing vertex forms a zero-length
     * edge that never toggles.
     */
    private fun pointInsidePolygon(latitude: Double, longitude: Double, polygon: List<Pair<Double, Double>>): Boolean {
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val yi = polygon[i].first
            val xi = polygon[i].second
            val yj = polygon[j].first
            val xj = polygon[j].second
            val intersects = ((yi > latitude) != (yj > latitude)) &&
                (longitude < (xj - xi) * (latitude - yi) / ((yj - yi).takeIf { it != 0.0 } ?: 0.0000001) + xi)
            if (intersects) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Closest distance from the point to any edge of the ring. The modulo adds the edge from the
     * last vertex back to the first.
     */
    private fun distanceToPolygonMeters(latitude: Double, longitude: Double, polygon: List<Pair<Double, Double>>): Double {
        if (polygon.size < 2) return Double.MAX_VALUE
        return polygon.indices.minOf { index ->
            val start = polygon[index]
            val end = polygon[(index + 1) % polygon.size]
            pointToSegmentDistanceMeters(
                latitude = latitude,
                longitude = longitude,
                startLatitude = start.first,
                startLongitude = start.second,
                endLatitude = end.first,
                endLongitude = end.second
            )
        }
    }

    /**
     * Projects the point and the segment onto a local flat plane: 111,320 m per degree of
     * latitude, and the same scaled by the cosine of the segment's mid-latitude for longitude. It
     * then measures to the nearest point on the segment, with the projection factor t clamped to
     * 0..1 so endpoints are used beyond the ends. Example: segment (40.0, −3.0) to (40.0, −2.99)
     * and point (40.001, −2.995) gives t = 0.5 and about 111 m.
     */
    private fun pointToSegmentDistanceMeters(
        latitude: Double,
        longitude: Double,
        startLatitude: Double,
        startLongitude: Double,
        endLatitude: Double,
        endLongitude: Double
    ): Double {
        val latScale = 111_320.0
        val lngScale = 111_320.0 * cos(Math.toRadians((startLatitude + endLatitude) / 2.0))
        val px = longitude * lngScale
        val py = latitude * latScale
        val sx = startLongitude * lngScale
        val sy = startLatitude * latScale
        val ex = endLongitude * lngScale
        val ey = endLatitude * latScale
        val dx = ex - sx
        val dy = ey - sy
        val lengthSquared = dx * dx + dy * dy
        // A zero-length segment, such as a repeated vertex, falls back to the distance to its
        // start.
        if (lengthSquared == 0.0) return hypot(px - sx, py - sy)
        val t = (((px - sx) * dx + (py - sy) * dy) / lengthSquared).coerceIn(0.0, 1.0)
        val closestX = sx + t * dx
        val closestY = sy + t * dy
        return hypot(px - closestX, py - closestY)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
