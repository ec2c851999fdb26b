package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// UPLOAD  —  respuesta del servidor tras subir una foto
//
//   {
//     "id": "12345",
//     "duplicate": false,
//     "status":          "queued",
//     "processing":      "ocr",
//     "server_received_at": "…",
//     "sha256":          "…"
//   }
//
// El campo `id` se lee con FlexibleStringSerializer para aceptarlo tanto
// como número como texto; siempre se guarda como String.
//
@Serializable
data class PhotoUploadResponse(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val duplicate: Boolean = false,
    val status: String? = null,
    val processing: String? = null,
    @SerialName("server_received_at") val serverReceivedAt: String? = null,
    val sha256: String? = null
)
