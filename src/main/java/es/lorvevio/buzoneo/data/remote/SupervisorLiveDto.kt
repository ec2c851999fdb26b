/*
 * Deserializes a live supervisor payload into campaigns, workers and alerts, each left empty when
 * its field is missing.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupervisorLiveDto(
    val campaigns: List<CampaignMapCampaignDto> = emptyList(),
    val workers: List<SupervisorWorkerDto> = emptyList(),
    val alerts: List<SupervisorAlertDto> = emptyList(),
)
