/*
 * Room row for one queued GPS fix with optional sensor, battery and network readings; synced and
 * attempts drive the DAO's queue queries, and an id of 0 lets Room assign the key.
 */
package es.lorvevio.buzoneo.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "queued_gps_points",
    indices = [
        Index(value = ["synced", "attempts", "recordedAt"]),
        Index(value = ["campaignId", "recordedAt"]),
    ],
)
data class QueuedGpsPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val campaignId: String?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val altitude: Double?,
    val speed: Double?,
    val heading: Double?,
    val batteryLevel: Int?,
    val provider: String?,
    val connectionStatus: String?,
    val isMocked: Boolean,
    val recordedAt: String,
    val synced: Boolean = false,
    val attempts: Int = 0,
)
