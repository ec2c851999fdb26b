/*
 * Room access to two outbound queues, events and GPS points, where a row is pending while synced
 * is 0 and attempts is below 8. Callers read pending rows oldest first in capped batches, then
 * mark the sent ids synced or add one to their attempts on failure. Rows that reach 8 attempts
 * drop out of every pending query, and the discard queries flag them synced.
 */
package es.lorvevio.buzoneo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface Ig1Dao {
    @Insert
    suspend fun insertEvent(event: QueuedEvent): Long

    @Insert
    suspend fun insertGps(point: QueuedGpsPoint)

    @Query("SELECT * FROM queued_events WHERE synced = 0 AND attempts < 8 ORDER BY id ASC LIMIT :limit")
    suspend fun pendingEvents(limit: Int = 100): List<QueuedEvent>

    @Query("SELECT * FROM queued_gps_points WHERE synced = 0 AND attempts < 8 ORDER BY id ASC LIMIT :limit")
    suspend fun pendingGps(limit: Int = 250): List<QueuedGpsPoint>

    @Query("SELECT COUNT(*) FROM queued_events WHERE synced = 0 AND attempts < 8")
    suspend fun pendingEventCount(): Int

    @Query("SELECT COUNT(*) FROM queued_gps_points WHERE synced = 0 AND attempts < 8")
    suspend fun pendingGpsCount(): Int

    @Query("UPDATE queued_events SET synced = 1 WHERE id IN (:ids)")
    suspend fun markEventsSynced(ids: List<Long>)

    @Query("UPDATE queued_gps_points SET synced = 1 WHERE id IN (:ids)")
    suspend fun markGpsSynced(ids: List<Long>)

    @Query("UPDATE queued_events SET attempts = attempts + 1 WHERE id IN (:ids)")
    suspend fun markEventsFailed(ids: List<Long>)

    @Query("UPDATE queued_gps_points SET attempts = attempts + 1 WHERE id IN (:ids)")
    suspend fun markGpsFailed(ids: List<Long>)

    /**
     * Compares the first ten characters of recordedAt with day, so it only matches when both use
     * the same day prefix; synced rows and rows at 8 or more attempts are kept.
     */
    @Query(
        """
        DELETE FROM queued_gps_points
        WHERE synced = 0
          AND attempts < 8
          AND substr(recordedAt, 1, 10) != :day
        """,
    )
    suspend fun deletePendingGpsOutsideDay(day: String)

    /**
     * Rows are flagged rather than deleted, so they stay in the table with their attempt count
     * unchanged.
     */
    @Query("UPDATE queued_events SET synced = 1 WHERE attempts >= 8")
    suspend fun discardPoisonedEvents()

    @Query("UPDATE queued_gps_points SET synced = 1 WHERE attempts >= 8")
    suspend fun discardPoisonedGps()
}
