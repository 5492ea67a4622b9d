/*
 * Sits between the ViewModel and the DAO, exposing the readings Flow and forwarding suspend
 * writes.
 */
package com.telviza.tinytarot.room

import androidx.annotation.WorkerThread
import com.telviza.tinytarot.entities.UserThreeCardReading
import kotlinx.coroutines.flow.Flow

class MyRoomRepository(private val myRoomDao: MyRoomDao) {

    /**
     * The Flow is obtained once at construction and runs its query only while collected.
     */
    val allReadings: Flow<List<UserThreeCardReading>> = myRoomDao.getAllReadings()

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun insert(userThreeCardReading: UserThreeCardReading) {
        myRoomDao.insert(userThreeCardReading)
    }
    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun deleteReading(userThreeCardReading: UserThreeCardReading) = myRoomDao.deleteReading(arrayOf(userThreeCardReading))
}
