/*
 * Room database holding the event and GPS queue tables, opened once per process through a
 * double-checked singleton. Version 3 declares four composite indexes on the entities, and the
 * migration from version 2 creates them on existing installs. Schema export is off.
 */
package es.lorvevio.buzoneo.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [QueuedGpsPoint::class, QueuedEvent::class], version = 3, exportSchema = false)
abstract class Ig1Database : RoomDatabase() {
    abstract fun dao(): Ig1Dao

    companion object {
        @Volatile private var instance: Ig1Database? = null
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The names follow Room's index_<table>_<columns> pattern, so the migrated schema
                // matches the indexes declared on the entities and passes Room's validation.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queued_gps_points_synced_attempts_recordedAt` ON `queued_gps_points` (`synced`, `attempts`, `recordedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queued_gps_points_campaignId_recordedAt` ON `queued_gps_points` (`campaignId`, `recordedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queued_events_synced_attempts_createdAt` ON `queued_events` (`synced`, `attempts`, `createdAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queued_events_type_createdAt` ON `queued_events` (`type`, `createdAt`)")
            }
        }

        fun get(context: Context): Ig1Database = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context, Ig1Database::class.java, "ig1_buzoneo.db")
                .addMigrations(MIGRATION_2_3)
                .build()
                .also { instance = it }
        }
    }
}
