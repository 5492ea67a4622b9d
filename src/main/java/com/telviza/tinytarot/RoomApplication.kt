/*
 * Keeps the application context in a companion field so the Room database can be built lazily with
 * it, and exposes the repository built on that database. onCreate must run before repository is
 * first read, or context!! throws.
 */
package com.telviza.tinytarot

import android.app.Application
import android.content.Context
import com.telviza.tinytarot.room.MyRoomDatabase
import com.telviza.tinytarot.room.MyRoomRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class RoomApplication : Application() {


    /**
     * SupervisorJob stops one failed child coroutine from cancelling the others in this scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob())

    private val database by lazy { MyRoomDatabase.getDatabase(context!!, applicationScope) }

    val repository by lazy { MyRoomRepository(database.roomDao()) }

    companion object {

        private var context: Context? = null

        fun getAppContext(): Context? {
            return context
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Must be set here before any lazy database access.
        context = applicationContext
    }
}
