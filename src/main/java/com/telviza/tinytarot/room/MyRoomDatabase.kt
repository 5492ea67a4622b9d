/*
 * Defines the Room database for the readings table, with Converters applied to its columns.
 * getDatabase builds one shared instance lazily, and the DAO is reached through roomDao on that
 * instance.
 */
package com.telviza.tinytarot.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telviza.tinytarot.entities.UserThreeCardReading
import kotlinx.coroutines.CoroutineScope

@Database(
    entities = [UserThreeCardReading::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(
    Converters::class
)
abstract class MyRoomDatabase : RoomDatabase() {
    abstract fun roomDao(): MyRoomDao

    private class RoomDatabaseCallback(
        private val scope: CoroutineScope
    ) : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
        }
    }

    companion object {

        /**
         * Volatile makes an instance stored by one thread visible to the others' unsynchronized
         * fast-path read.
         */
        @Volatile
        private var INSTANCE: MyRoomDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): MyRoomDatabase {
            // The elvis returns the stored instance without locking, so only calls made before it
            // is set enter the synchronized block.
            return INSTANCE ?: synchronized(this) {
                // Using applicationContext keeps the database from holding on to an activity's
                // context.
                val instance = Room.databaseBuilder(context.applicationContext,
                        MyRoomDatabase::class.java, "my_room_database"
                    ).addCallback(RoomDatabaseCallback(scope))
                    .fallbackToDestructiveMigration()
                    .build()

                INSTANCE = instance
                return@synchronized instance
            }
        }
    }
}
