/*
 * Immutable snapshot of the main screen's state in one data class: session and worker identity,
 * campaign list and selection, map data, reports and archives, supervisor views, sync and error
 * messages, alert sound settings and remembered login details.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.OperationalDayStatusDto
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorClientDto
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

/**
 * With no arguments this describes a logged-out, idle state: nothing loading, lists empty, DTOs
 * and messages null, both alert sounds on, a 5-second outside-zone alert interval and the volume
 * shortcut off. Being a data class, it is changed by creating a new instance, usually with copy.
 */
data class MainUiState(
    val loading: Boolean = false,
    val loggedIn: Boolean = false,
    val campaigns: List<CampaignDto> = emptyList(),
    val workerName: String = "Repartidor",
    val workerRole: String? = null,
    val tenantName: String? = null,
    val error: String? = null,
    val pendingSync: Int = 0,
    val trackingEnabled: Boolean = false,
    val activeCampaignId: String? = null,
    val selectedCampaignId: String? = null,
    val mapData: CampaignMapDto? = null,
    val mapLoading: Boolean = false,
    val lastSyncMessage: String? = null,
    val reportMessage: String? = null,
    val meetingPoint: MeetingPointDto? = null,
    val supervisorLive: SupervisorLiveDto? = null,
    val operationalDay: OperationalDayStatusDto? = null,
    val supervisorClients: List<SupervisorClientDto> = emptyList(),
    val reportArchives: List<ReportArchiveDto> = emptyList(),
    val downloadingReportId: String? = null,
    val platformError: String? = null,
    val supportReportMessage: String? = null,
    val outsideZoneSoundEnabled: Boolean = true,
    val meetingPointSoundEnabled: Boolean = true,
    val outsideZoneAlertIntervalSeconds: Int = 5,
    val quickVolumeShortcutEnabled: Boolean = false,
    val rememberedEmail: String = "",
    val rememberLogin: Boolean = false
)
