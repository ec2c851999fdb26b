/*
 * Backs the worker and supervisor screens with one MainUiState flow. Each public action may first
 * mark progress in state, then launches a coroutine that calls the repository and copies the
 * results into state. attempt is the shared funnel for every call: on failure it clears every
 * loading flag and puts a Spanish message in state.error, while cancellation passes through
 * unchanged. Maps are polled by at most one job, which reloads every five seconds until it is
 * closed or replaced. After login, or at start when a saved session exists, the user's role
 * decides whether campaigns or the supervisor view load first.
 */
package es.lorvevio.buzoneo.ui

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.R
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.MobileUser
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException
import java.io.File
import java.time.LocalDate

/**
 * Pause between the end of one map load and the start of the next, so with a 1 s load the map
 * refreshes about every 6 s.
 */
private const val MAP_REFRESH_INTERVAL_MS = 5_000L
/**
 * Channel shared with the report reminders; createNotificationChannel is called with it before
 * every download notice.
 */
private const val REPORT_CHANNEL_ID = "ig1_report_downloads"
/**
 * Fixed id, so a later download notice replaces an earlier one still showing.
 */
private const val REPORT_NOTIFICATION_ID = 3101

/**
 * Holds the screens' state and runs their actions through the application's repository. A failed
 * call ends in state.error; none throws out of the view model.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application must be Ig1BuzoneoApplication; any other Application type makes this cast
     * throw while the view model is being built.
     */
    private val repository = (application as Ig1BuzoneoApplication).repository
    /**
     * The first state is built from the repository's stored settings, so remembered login,
     * tracking, active campaign and sound choices survive a restart before any network call.
     */
    private val _state = MutableStateFlow(
        MainUiState(
            rememberedEmail = repository.rememberedEmail().orEmpty(),
            rememberLogin = repository.rememberedEmail() != null,
            trackingEnabled = repository.isTrackingEnabled(),
            activeCampaignId = repository.activeCampaign(),
            platformError = repository.platformErrorMessage(),
            outsideZoneSoundEnabled = repository.isOutsideZoneSoundEnabled(),
            meetingPointSoundEnabled = repository.isMeetingPointSoundEnabled(),
            outsideZoneAlertIntervalSeconds = repository.outsideZoneAlertIntervalSeconds(),
        ),
    )
    val state: StateFlow<MainUiState> = _state.asStateFlow()
    /**
     * Only handle to the running map poll; openMap replaces it and closeMap cancels it and sets it
     * to null.
     */
    private var mapJob: Job? = null

    init {
        // A session is restored only when there is both a stored user and a session. withUser runs
        // before loadAfterLogin because loadAfterLogin reads workerRole from state to choose the
        // supervisor or worker load.
        repository.currentUser()?.takeIf { repository.hasSession() }?.let { user ->
            _state.update { it.copy(loggedIn = true).withUser(user) }
            loadAfterLogin()
        }
    }

    /** Runs the call; any failure but cancellation ends loading and becomes the shown error. */
    private suspend fun <T> attempt(block: suspend () -> T): T? = try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so that closeMap, a new map or a cleared view model can stop the coroutine
        // without the stop showing up as an error.
        throw error
    } catch (error: Exception) {
        // attempt does not know which action failed, so it clears all three progress markers at
        // once and returns null.
        _state.update { it.copy(loading = false, mapLoading = false, downloadingReportId = null, error = errorMessage(error)) }
        null
    }

    private fun launchAttempt(block: suspend () -> Unit) {
        // Runs in viewModelScope, so every action is cancelled when the view model is cleared.
        viewModelScope.launch { attempt(block) }
    }

    /** Wrong credentials get their own text; other HTTP errors show the server's "message". */
    private fun errorMessage(error: Exception): String = when {
        // The credentials text applies only while logged out, which in practice means a login
        // call. The same 401 after login falls through to the server-message branch.
        error is HttpException && error.code() in setOf(401, 422) && !_state.value.loggedIn -> "Correo o contraseña incorrectos."
        // Needs a response, an error body, a JSON object and a "message" key. If any one is
        // missing or unparseable, the result is the generic text, e.g. a bare 500 gives "El
        // servidor respondió con un error (500).".
        error is HttpException -> runCatching {
            ApiClient.json.parseToJsonElement(error.response()!!.errorBody()!!.string()).jsonObject["message"]!!.jsonPrimitive.content
        }.getOrElse { "El servidor respondió con un error (${error.code()})." }
        else -> error.message ?: "No se pudo conectar con el servidor."
    }

    /**
     * Prefers the linked worker's name over the account name; the tenant name stays null when
     * there is no tenant.
     */
    private fun MainUiState.withUser(user: MobileUser) = copy(
        workerName = user.worker?.name ?: user.name,
        workerRole = user.role,
        tenantName = user.tenant?.name,
    )

    /**
     * Roles that isManagementRole accepts get the supervisor refresh; every other role gets the
     * campaign list.
     */
    private fun loadAfterLogin() = if (isManagementRole(_state.value.workerRole)) refreshSupervisorLive() else loadCampaigns()

    // --- Session ---

    fun login(email: String, password: String, remember: Boolean) {
        // loading is not cleared on success here: it stays true through loadAfterLogin, whose own
        // load sets it back to false.
        _state.update { it.copy(loading = true, error = null) }
        launchAttempt {
            // The email is trimmed both for the call and for the stored value; the password is
            // passed exactly as typed.
            val user = repository.login(email.trim(), password, remember)
            _state.update {
                // Choosing not to remember blanks the remembered email in state at once.
                it.copy(loggedIn = true, rememberLogin = remember, rememberedEmail = if (remember) email.trim() else "").withUser(user)
            }
            loadAfterLogin()
        }
    }

    fun logout() {
        // The map poll is stopped first so that no reload writes map data into the logged-out
        // state.
        closeMap()
        // The server logout runs in the background and the local state is reset right away,
        // without waiting for it.
        launchAttempt { repository.logout() }
        // The local session is gone whatever the server says.
        _state.value = MainUiState(
            rememberedEmail = repository.rememberedEmail().orEmpty(),
            rememberLogin = repository.rememberedEmail() != null,
        )
    }

    // --- Worker ---

    /** Campaigns with the meeting point, the queue size and the platform error. */
    fun loadCampaigns() {
        // Clears a previous error so the screen shows only the new load's outcome.
        _state.update { it.copy(loading = true, error = null) }
        launchAttempt {
            // The three calls run one after another; if any of them fails, state keeps the old
            // campaigns, meeting point and count.
            val campaigns = repository.campaigns()
            val meetingPoint = repository.meetingPoint()
            val pending = repository.pendingCount()
            _state.update {
                it.copy(
                    loading = false,
                    campaigns = campaigns,
                    meetingPoint = meetingPoint,
                    pendingSync = pending,
                    platformError = repository.platformErrorMessage(),
                )
            }
        }
    }

    /**
     * Only changes local selection; nothing is sent to the server.
     */
    fun selectCampaign(campaignId: String) = _state.update { it.copy(selectedCampaignId = campaignId) }

    fun startCampaign(campaignId: String) = launchAttempt {
        // State changes only after the repository call returns, so a failed start leaves tracking
        // off.
        repository.startCampaign(campaignId)
        _state.update { it.copy(trackingEnabled = true, activeCampaignId = campaignId, selectedCampaignId = campaignId, error = null) }
    }

    fun startFreeTracking() = launchAttempt {
        repository.startFreeTracking()
        // Free tracking has no campaign, so the active campaign is cleared.
        _state.update { it.copy(trackingEnabled = true, activeCampaignId = null, error = null) }
    }

    fun finishCampaign(campaignId: String?) = launchAttempt {
        repository.finishCampaign(campaignId)
        _state.update { it.copy(trackingEnabled = false, activeCampaignId = null, lastSyncMessage = "Reparto finalizado.") }
        // Reloads the list so the finished campaign's new status shows; this is a separate launch
        // with its own loading flag.
        loadCampaigns()
    }

    fun stopTracking() = launchAttempt {
        // Unlike finishCampaign, this sets no message and does not reload campaigns.
        repository.stopTracking()
        _state.update { it.copy(trackingEnabled = false, activeCampaignId = null) }
    }

    fun sendPhotoReport(uri: Uri, note: String, incident: Boolean) {
        // Shown before the upload starts. If the upload fails, attempt sets error but leaves this
        // message unchanged.
        _state.update { it.copy(reportMessage = "Enviando foto…") }
        launchAttempt {
            val response = repository.uploadPhoto(uri, note, incident)
            // The repository reports whether the server already had this photo, and each case gets
            // its own text.
            val message = if (response.duplicate) "La foto ya estaba enviada." else "Foto enviada."
            _state.update { it.copy(reportMessage = message) }
        }
    }

    fun showPhotoRequiresTracking() =
        _state.update { it.copy(reportMessage = "Activa el reparto para hacer fotos.") }

    fun acknowledgeMeetingPoint() {
        // With no meeting point in state there is nothing to acknowledge, and no call is made.
        val point = _state.value.meetingPoint ?: return
        launchAttempt {
            repository.acknowledgeMeetingPoint(point.id)
            // Marks the copy captured before the call as acknowledged, and only after the server
            // accepted the acknowledgement.
            _state.update { it.copy(meetingPoint = point.copy(acknowledged = true)) }
        }
    }

    // --- Maps ---

    fun loadCampaignMap(campaignId: String) = openMap { repository.campaignMap(campaignId) }

    /**
     * All three map loaders share openMap, so opening any of them stops the poll of the others.
     */
    fun loadFreeMap() = openMap { repository.freeMap() }

    fun loadSupervisorFreeMap() = openMap { repository.supervisorFreeMap() }

    /** Loads the map now and again every MAP_REFRESH_INTERVAL_MS until closeMap or another map. */
    private fun openMap(load: suspend () -> CampaignMapDto) {
        // Cancels the previous poll so that two loops never write mapData at the same time.
        mapJob?.cancel()
        // Clears the old map so a different campaign's map is never shown while the new one loads.
        _state.update { it.copy(mapLoading = true, mapData = null) }
        mapJob = viewModelScope.launch {
            while (true) {
                // A failed load leaves mapData as it was and sets error, but the loop goes on; the
                // next successful load replaces the data and clears mapLoading.
                attempt(load)?.let { map -> _state.update { it.copy(mapData = map, mapLoading = false) } }
                // The delay is where cancellation from closeMap or a new openMap stops the loop.
                delay(MAP_REFRESH_INTERVAL_MS)
            }
        }
    }

    fun closeMap() {
        mapJob?.cancel()
        mapJob = null
        // Resets the map fields at once, even if a load was in flight when the job was cancelled.
        _state.update { it.copy(mapData = null, mapLoading = false) }
    }

    // --- Settings ---

    fun setOutsideZoneSoundEnabled(enabled: Boolean) {
        // Stored first so the choice persists, then reflected in state.
        repository.setOutsideZoneSoundEnabled(enabled)
        _state.update { it.copy(outsideZoneSoundEnabled = enabled) }
    }

    fun setMeetingPointSoundEnabled(enabled: Boolean) {
        repository.setMeetingPointSoundEnabled(enabled)
        _state.update { it.copy(meetingPointSoundEnabled = enabled) }
    }

    fun setOutsideZoneAlertIntervalSeconds(seconds: Int) {
        // Passed through as given; no bounds are applied to the seconds here.
        repository.setOutsideZoneAlertIntervalSeconds(seconds)
        _state.update { it.copy(outsideZoneAlertIntervalSeconds = seconds) }
    }

    // --- Platform error and support ---

    fun reportPlatformIssue(message: String) = launchAttempt {
        val response = repository.reportSupport(message)
        // Falls back to a local text when the server response carries no message.
        _state.update { it.copy(supportReportMessage = response.message ?: "Reporte enviado.") }
    }

    fun clearPlatformError() {
        // Clears both the stored platform error and the shown error in one step.
        repository.setPlatformError(null)
        _state.update { it.copy(platformError = null, error = null) }
    }

    // --- Supervisor ---

    /** Live data, clients, report archives and the operational day in one refresh. */
    fun refreshSupervisorLive() {
        // Runs both at login for management roles and on manual refresh.
        _state.update { it.copy(loading = true, error = null) }
        launchAttempt {
            // The four loads run in sequence and must all succeed. If, say, the clients call
            // fails, the live data already fetched is dropped and the old state stays.
            val refresh = SupervisorRefresh(
                live = repository.supervisorLive(),
                clients = repository.supervisorClients(),
                archives = repository.reportArchives(),
                day = repository.operationalDay(),
            )
            _state.update {
                it.copy(
                    loading = false,
                    supervisorLive = refresh.live,
                    supervisorClients = refresh.clients,
                    reportArchives = refresh.archives,
                    operationalDay = refresh.day,
                    platformError = repository.platformErrorMessage(),
                )
            }
        }
    }

    fun sendMeetingPoint(latitude: Double, longitude: Double, title: String, message: String, workerIds: List<String>) = launchAttempt {
        // The meeting point goes to the listed worker ids; only a confirmation message changes
        // locally.
        repository.createMeetingPoint(latitude, longitude, title, message, workerIds)
        _state.update { it.copy(lastSyncMessage = "Punto de encuentro enviado.") }
    }

    fun sendSupervisorCommand(workerId: String, command: String, campaignId: String?) = launchAttempt {
        // command and campaignId are passed through unchanged; a null campaignId is allowed.
        repository.sendSupervisorCommand(workerId, command, campaignId)
        _state.update { it.copy(lastSyncMessage = "Orden enviada.") }
    }

    fun createSupervisorCampaign(
        name: String,
        clientId: String?,
        startsAt: String?,
        endsAt: String?,
        instructions: String?,
        workerIds: List<String>,
    ) = launchAttempt {
        // Optional fields go through as nulls, and the confirmation uses the name the server
        // returned.
        val campaign = repository.createSupervisorCampaign(name, clientId, startsAt, endsAt, instructions, workerIds)
        _state.update { it.copy(lastSyncMessage = "Campaña creada: ${campaign.name}") }
        // Launches its own refresh so the new campaign appears in the supervisor lists.
        refreshSupervisorLive()
    }

    /** Today's report for the day ("day") or a campaign; a blank campaign id means none. */
    fun generateTodayReport(scope: String, campaignId: String) = launchAttempt {
        // The date comes from LocalDate.now() in the device's time zone, written as ISO
        // yyyy-MM-dd. A blank or whitespace-only campaign id becomes null.
        repository.createReportArchive(scope, campaignId.ifBlank { null }, LocalDate.now().toString())
        // The archive list is fetched again so the new report shows with whatever data the server
        // returns for it.
        val archives = repository.reportArchives()
        _state.update { it.copy(reportArchives = archives, lastSyncMessage = "Informe generado.") }
    }

    /** Downloads the archive to a file, notifies, and hands the file on (to be shared). */
    fun downloadReportArchive(report: ReportArchiveDto, onDownloaded: (File) -> Unit) {
        // Marks which archive shows progress; attempt clears it on failure and the success path
        // clears it below.
        _state.update { it.copy(downloadingReportId = report.id) }
        launchAttempt {
            val file = repository.downloadReportArchive(report)
            // The notice goes out before the list reload, so it still appears if that reload
            // fails.
            notifyReportDownloaded(report.title)
            val archives = repository.reportArchives()
            _state.update { it.copy(downloadingReportId = null, reportArchives = archives) }
            // Called last, after state is updated, on the coroutine of viewModelScope, which runs
            // on the main thread.
            onDownloaded(file)
        }
    }

    /** Same channel as ReportReminderWorker; this notice replaces its reminder. */
    private fun notifyReportDownloaded(title: String) {
        // Uses the application context, so the notice does not depend on any screen still being
        // alive.
        val context = getApplication<Application>()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with this id does not add a second one.
        manager.createNotificationChannel(NotificationChannel(REPORT_CHANNEL_ID, "Informes pendientes", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(context, REPORT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle("Informe descargado")
            .setContentText(title)
            .setAutoCancel(true)
            .build()
        // The fixed id replaces any notice already showing under it.
        manager.notify(REPORT_NOTIFICATION_ID, notification)
    }

    fun closeOperationalDay() = launchAttempt {
        // The server's reply message wins over the local default text.
        val response = repository.closeOperationalDay()
        // The day status is fetched again rather than inferred from the close response.
        val day = repository.operationalDay()
        _state.update { it.copy(operationalDay = day, lastSyncMessage = response.message ?: "Jornada cerrada.") }
    }

    fun reopenOperationalDay() = launchAttempt {
        // Same pattern as closing: act, then reload the day status, then show the server text or
        // the default.
        val response = repository.reopenOperationalDay()
        val day = repository.operationalDay()
        _state.update { it.copy(operationalDay = day, lastSyncMessage = response.message ?: "Jornada reabierta.") }
    }
}
