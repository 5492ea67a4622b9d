/*
 * Declares the Room operations on the readings table: replace-on-conflict insert, delete all,
 * delete given rows, and an observable read of every row.
 */
package com.telviza.tinytarot.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telviza.tinytarot.entities.UserThreeCardReading
import kotlinx.coroutines.flow.Flow

@Dao
interface MyRoomDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(userThreeCardReading: UserThreeCardReading)

    @Query("DELETE FROM user_three_card_reading_table")
    suspend fun deleteAll()

    /**
     * Room emits a fresh list on this Flow whenever the table changes, so callers observe instead
     * of polling.
     */
    @Query("SELECT * from user_three_card_reading_table")
    fun getAllReadings(): Flow<List<UserThreeCardReading>>
    @Delete
    suspend fun deleteReading(userThreeCardReading: Array<out UserThreeCardReading>)
}
