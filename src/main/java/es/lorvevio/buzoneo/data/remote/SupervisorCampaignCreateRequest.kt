package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Petición del supervisor para crear una campaña nueva. */
@Serializable
data class SupervisorCampaignCreateRequest(
    val name: String,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("service_type") val serviceType: String = "buzoneo_interior",
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("worker_instructions") val workerInstructions: String? = null,
    @SerialName("worker_ids") val workerIds: List<String> = emptyList()
)
