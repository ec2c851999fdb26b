package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/*
 * Envelope de campaña del supervisor: { data: <campaña> }. */
@Serializable
data class SupervisorCampaignEnvelope(val data: CampaignMapCampaignDto)
