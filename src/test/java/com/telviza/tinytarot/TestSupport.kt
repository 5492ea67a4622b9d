package com.telviza.tinytarot

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telviza.tinytarot.room.MyRoomDatabase
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs what is posted to the main looper: task and snapshot listeners, fragment transactions. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Room and its Flow work on background threads: wait, bounded, for the condition. */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        idle()
        if (condition()) return
        Thread.sleep(25)
    }
    assertTrue("condition not reached", condition())
}

/**
 * Robolectric keeps static state between tests of one sandbox: drop the process-wide stand-ins,
 * the Room database and the signed-in user so each test starts as a fresh install.
 */
fun resetProcessState() {
    for (type in listOf(FirebaseFirestore::class.java, FirebaseAuth::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    MyRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
        (it.get(null) as MyRoomDatabase?)?.close()
        it.set(null, null)
    }
    MainActivity.currentUser = null
    MainActivity.readingDataList = listOf()
}
