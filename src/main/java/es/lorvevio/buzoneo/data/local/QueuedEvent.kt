/*
 * Room row for one queued event, whose synced and attempts fields drive the DAO's pending, retry
 * and discard queries.
 */
package es.lorvevio.buzoneo.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "queued_events",
    indices = [
        Index(value = ["synced", "attempts", "createdAt"]),
        Index(value = ["type", "createdAt"]),
    ],
)
data class QueuedEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val campaignId: String?,
    val payloadJson: String,
    val createdAt: String,
    val synced: Boolean = false,
    val attempts: Int = 0,
)
