package es.lorvevio.buzoneo.repository

import android.content.Context
import android.net.Uri
import android.os.Build
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.local.QueuedEvent
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.remote.ApiService
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.GpsBatchRequest
import es.lorvevio.buzoneo.data.remote.GpsPointDto
import es.lorvevio.buzoneo.data.remote.IncidentCreateRequest
import es.lorvevio.buzoneo.data.remote.LoginRequest
import es.lorvevio.buzoneo.data.remote.MeetingPointCreateRequest
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.MobileUser
import es.lorvevio.buzoneo.data.remote.OperationalDayStatusDto
import es.lorvevio.buzoneo.data.remote.PhotoUploadResponse
import es.lorvevio.buzoneo.data.remote.ReportArchiveCreateRequest
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorCampaignCreateRequest
import es.lorvevio.buzoneo.data.remote.SupervisorClientDto
import es.lorvevio.buzoneo.data.remote.SupervisorCommandRequest
import es.lorvevio.buzoneo.data.remote.SupervisorCommandResponse
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.SupportReportRequest
import es.lorvevio.buzoneo.data.remote.SupportReportResponse
import es.lorvevio.buzoneo.data.security.TokenStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime

/** Outcome of one syncPending run: failed GPS batches, events still queued, the last error text. */
data class SyncSummary(
    val failedBatches: Int,
    val pendingEvents: Int,
    val lastError: String?,
)

/**
 * The one way to the backend and the local state. The session lives in the TokenStore; tracking,
 * the active campaign, the last location, alert settings, the dismissed meeting point and the
 * platform error live in private preferences; unsent GPS points and events in the Room queue.
 */
class BuzoneoRepository(
    private val context: Context,
    private val api: ApiService,
    private val db: Ig1Database,
    private val store: TokenStore,
) {
    private val prefs = context.getSharedPreferences("ig1_local_state", Context.MODE_PRIVATE)

    // --- Session ---

    fun hasSession(): Boolean = store.token != null && store.user != null

    fun currentUser(): MobileUser? = store.user

    fun rememberedEmail(): String? = store.rememberedEmail

    fun workerRole(): String? = store.user?.role

    /** Keeps the token and user; the e-mail is remembered only when asked, and forgotten otherwise. */
    suspend fun login(email: String, password: String, remember: Boolean): MobileUser {
        val response = api.login(LoginRequest(email, password, Build.MODEL))
        store.saveSession(response.token, response.user)
        store.rememberedEmail = email.takeIf { remember }
        return response.user
    }

    /** With a token but no user kept, reads the user back from the server. */
    suspend fun recoverSession() {
        if (store.token != null) store.saveUser(api.me())
    }

    /** The local session and tracking flag are dropped even when the server call fails. */
    suspend fun logout() {
        try {
            api.logout()
        } finally {
            store.clear()
            stopTrackingLocal()
        }
    }

    // --- Tracking ---

    fun isTrackingEnabled(): Boolean = prefs.getBoolean(KEY_TRACKING, false)

    /** Null while tracking freely or not at all. */
    fun activeCampaign(): String? = prefs.getString(KEY_ACTIVE_CAMPAIGN, null)

    /** Clears the local tracking flag only; no server call. */
    fun stopTrackingLocal() = prefs.edit().putBoolean(KEY_TRACKING, false).apply()

    private fun setTracking(enabled: Boolean, campaignId: String?) =
        prefs.edit().putBoolean(KEY_TRACKING, enabled).putString(KEY_ACTIVE_CAMPAIGN, campaignId).apply()

    suspend fun campaigns(): List<CampaignDto> = api.campaigns().data

    suspend fun startCampaign(campaignId: String) {
        api.start(campaignId)
        setTracking(true, campaignId)
    }

    suspend fun startFreeTracking() {
        api.startFree()
        setTracking(true, null)
    }

    /** A null or blank id finishes free tracking. */
    suspend fun finishCampaign(campaignId: String?) {
        if (campaignId.isNullOrBlank()) api.finishFree() else api.finish(campaignId, emptyMap())
        setTracking(false, null)
    }

    /** Pauses the active campaign (or ends free tracking) and turns tracking off. */
    suspend fun stopTracking() {
        val campaignId = activeCampaign()
        if (campaignId.isNullOrBlank()) api.finishFree() else api.pause(campaignId, emptyMap())
        stopTrackingLocal()
    }

    /** Resumes the active campaign's session on the server, or starts free tracking there. */
    suspend fun ensureRemoteTrackingSession() {
        val campaignId = activeCampaign()
        if (campaignId.isNullOrBlank()) api.startFree() else api.resume(campaignId)
    }

    /**
     * Applies each pending supervisor command and acknowledges it; returns whether tracking is on
     * afterwards. A failing command stops the run unacknowledged, so it comes back next time.
     */
    suspend fun processRemoteCommands(): Boolean {
        api.commands().data.forEach { command ->
            when (command.command) {
                "start_campaign" -> command.campaignId?.let { startCampaign(it) }
                "start_free" -> startFreeTracking()
                "finish_distribution" -> finishCampaign(activeCampaign())
            }
            api.acknowledgeCommand(command.id)
        }
        return isTrackingEnabled()
    }

    suspend fun enqueueGps(point: QueuedGpsPoint) = db.dao().insertGps(point)

    fun setLastLocation(latitude: Double, longitude: Double) =
        prefs.edit().putString(KEY_LAST_LOCATION, "$latitude,$longitude").apply()

    fun lastLocation(): Pair<Double, Double>? =
        prefs.getString(KEY_LAST_LOCATION, null)?.split(',')?.let { it[0].toDouble() to it[1].toDouble() }

    suspend fun publishLiveLocation(deviceName: String, campaignId: String?, gpsPoint: QueuedGpsPoint) {
        api.liveLocation(GpsBatchRequest(deviceName, campaignId?.takeIf { it.isNotBlank() }, points = listOf(gpsPoint.toDto())))
    }

    suspend fun pendingCount(): Int = db.dao().pendingGpsCount() + db.dao().pendingEventCount()

    /**
     * Drops exhausted rows and unsent points of other days, then sends today's points page by page,
     * one batch per campaign (free tracking through the free endpoint), and the queued incidents.
     * Sent rows are marked, failed ones counted up; a page with a failure ends the GPS run. The
     * platform error follows the outcome.
     */
    suspend fun syncPending(deviceName: String): SyncSummary {
        val dao = db.dao()
        dao.discardPoisonedGps()
        dao.discardPoisonedEvents()
        dao.deletePendingGpsOutsideDay(LocalDate.now().toString())
        var failedBatches = 0
        var lastError: String? = null
        do {
            val page = dao.pendingGps()
            page.groupBy { it.campaignId?.takeIf { id -> id.isNotBlank() } }.forEach { (campaignId, points) ->
                val ids = points.map { it.id }
                try {
                    val request = GpsBatchRequest(deviceName, campaignId, points = points.map { it.toDto() })
                    if (campaignId == null) api.gpsBatchFree(request) else api.gpsBatch(campaignId, request)
                    dao.markGpsSynced(ids)
                } catch (error: Exception) {
                    failedBatches++
                    lastError = error.message
                    dao.markGpsFailed(ids)
                }
            }
        } while (failedBatches == 0 && page.size == GPS_PAGE_SIZE)
        dao.pendingEvents().forEach { event ->
            try {
                if (event.type == EVENT_INCIDENT) api.createIncident(ApiClient.json.decodeFromString(event.payloadJson))
                dao.markEventsSynced(listOf(event.id))
            } catch (error: Exception) {
                lastError = error.message
                dao.markEventsFailed(listOf(event.id))
            }
        }
        setPlatformError(lastError?.let { "No se pudieron sincronizar los datos pendientes: $it" })
        return SyncSummary(failedBatches, dao.pendingEventCount(), lastError)
    }

    // --- Maps, meeting points, photos ---

    suspend fun campaignMap(campaignId: String): CampaignMapDto = api.campaignMap(campaignId)

    suspend fun freeMap(): CampaignMapDto = api.freeMap()

    suspend fun supervisorFreeMap(): CampaignMapDto = api.supervisorFreeMap()

    suspend fun meetingPoint(): MeetingPointDto? = api.meetingPoint().data

    /** Acknowledges on the server and dismisses the point locally, so its alarm stops. */
    suspend fun acknowledgeMeetingPoint(meetingPointId: String) {
        api.acknowledgeMeetingPoint(meetingPointId)
        prefs.edit().putString(KEY_SUPPRESSED_MEETING_POINT, meetingPointId).apply()
    }

    fun suppressedMeetingPointId(): String? = prefs.getString(KEY_SUPPRESSED_MEETING_POINT, null)

    suspend fun arriveMeetingPoint(meetingPointId: String) = api.arriveMeetingPoint(meetingPointId)

    /**
     * Uploads the picture at the content uri with the note and the last location, for the active
     * campaign. An incident also raises an incident on the campaign, queued when it can't be sent,
     * unless the backend answers that the photo was already sent.
     */
    suspend fun uploadPhoto(uri: Uri, note: String, incident: Boolean): PhotoUploadResponse {
        val campaignId = activeCampaign().orEmpty()
        val location = lastLocation()
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val text = "text/plain".toMediaType()
        val response = api.uploadPhoto(
            campaignId = campaignId.toRequestBody(text),
            type = (if (incident) "incident" else "evidence").toRequestBody(text),
            note = note.toRequestBody(text),
            latitude = location?.first?.toString().orEmpty().toRequestBody(text),
            longitude = location?.second?.toString().orEmpty().toRequestBody(text),
            takenAt = OffsetDateTime.now().toString().toRequestBody(text),
            photo = MultipartBody.Part.createFormData("photo", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType())),
        )
        if (incident && campaignId.isNotBlank() && !response.duplicate) {
            val request = IncidentCreateRequest(campaignId, "photo", "medium", note.ifBlank { "Incidencia con foto" }, location?.first, location?.second)
            try {
                api.createIncident(request)
            } catch (error: Exception) {
                db.dao().insertEvent(QueuedEvent(type = EVENT_INCIDENT, campaignId = campaignId, payloadJson = ApiClient.json.encodeToString(request), createdAt = OffsetDateTime.now().toString()))
            }
        }
        return response
    }

    // --- Supervisor ---

    suspend fun supervisorLive(): SupervisorLiveDto = api.supervisorLive()

    suspend fun supervisorClients(): List<SupervisorClientDto> = api.supervisorClients().data

    suspend fun operationalDay(): OperationalDayStatusDto = api.supervisorDay()

    suspend fun closeOperationalDay(): SupportReportResponse = api.closeSupervisorDay()

    suspend fun reopenOperationalDay(): SupportReportResponse = api.reopenSupervisorDay()

    suspend fun sendSupervisorCommand(workerId: String, command: String, campaignId: String?): SupervisorCommandResponse =
        api.supervisorCommand(SupervisorCommandRequest(listOf(workerId), command, campaignId))

    suspend fun createMeetingPoint(latitude: Double, longitude: Double, title: String, message: String, workerIds: List<String>): MeetingPointDto? =
        api.createMeetingPoint(MeetingPointCreateRequest(latitude, longitude, title, message, workerIds)).data

    suspend fun createSupervisorCampaign(
        name: String,
        clientId: String?,
        startsAt: String?,
        endsAt: String?,
        instructions: String?,
        workerIds: List<String>,
    ): CampaignMapCampaignDto = api.createSupervisorCampaign(
        SupervisorCampaignCreateRequest(name, clientId, startsAt = startsAt, endsAt = endsAt, workerInstructions = instructions, workerIds = workerIds),
    ).data

    // --- Reports and support ---

    suspend fun reportArchives(): List<ReportArchiveDto> = api.reportArchives().data

    suspend fun createReportArchive(scope: String, campaignId: String?, reportDate: String): ReportArchiveDto =
        api.createReportArchive(ReportArchiveCreateRequest(scope, campaignId, reportDate)).data

    /** Saves the archive to cacheDir/reports, where the FileProvider shares it from. */
    suspend fun downloadReportArchive(report: ReportArchiveDto): File {
        val file = File(context.cacheDir, "reports/${report.filename ?: "informe-${report.id}"}")
        file.parentFile!!.mkdirs()
        api.downloadReportArchive(report.id).byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /** Sends the message with the device, role and current platform error as context. */
    suspend fun reportSupport(message: String): SupportReportResponse = api.reportSupport(
        SupportReportRequest(
            message,
            mapOf("device" to Build.MODEL, "role" to workerRole(), "platform_error" to platformErrorMessage()),
        ),
    )

    fun platformErrorMessage(): String? = prefs.getString(KEY_PLATFORM_ERROR, null)

    fun setPlatformError(message: String?) = prefs.edit().putString(KEY_PLATFORM_ERROR, message).apply()

    // --- Alert settings ---

    fun outsideZoneAlertIntervalSeconds(): Int = prefs.getInt(KEY_ALERT_INTERVAL, 5)

    fun setOutsideZoneAlertIntervalSeconds(seconds: Int) = prefs.edit().putInt(KEY_ALERT_INTERVAL, seconds).apply()

    fun isOutsideZoneSoundEnabled(): Boolean = prefs.getBoolean(KEY_ZONE_SOUND, true)

    fun setOutsideZoneSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_ZONE_SOUND, enabled).apply()

    fun isMeetingPointSoundEnabled(): Boolean = prefs.getBoolean(KEY_MEETING_SOUND, true)

    fun setMeetingPointSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_MEETING_SOUND, enabled).apply()

    private fun QueuedGpsPoint.toDto() = GpsPointDto(
        latitude, longitude, accuracy, altitude, speed, heading, batteryLevel, provider, connectionStatus, isMocked, recordedAt,
    )

    private companion object {
        const val GPS_PAGE_SIZE = 250
        const val EVENT_INCIDENT = "incident"
        const val KEY_TRACKING = "tracking_enabled"
        const val KEY_ACTIVE_CAMPAIGN = "active_campaign_id"
        const val KEY_LAST_LOCATION = "last_location"
        const val KEY_SUPPRESSED_MEETING_POINT = "suppressed_meeting_point_id"
        const val KEY_PLATFORM_ERROR = "platform_error"
        const val KEY_ALERT_INTERVAL = "outside_zone_alert_interval_seconds"
        const val KEY_ZONE_SOUND = "outside_zone_sound_enabled"
        const val KEY_MEETING_SOUND = "meeting_point_sound_enabled"
    }
}
