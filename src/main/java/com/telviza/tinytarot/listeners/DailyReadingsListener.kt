/*
 * Keeps an in-memory list of unclaimed daily readings in step with the Firestore daily_readings
 * collection. The singleton's init gets the application context, builds a TarotCardFactory with it
 * and registers one snapshot listener; if no context is available, neither happens. Each snapshot
 * clears adapterData and refills it from the documents in that snapshot, turning each stored card
 * title list into three TarotCard objects. Callers read adapterData directly, so its contents
 * change whenever a snapshot arrives.
 */
package com.telviza.tinytarot.listeners

import android.util.Log
import com.telviza.tinytarot.RoomApplication
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

object DailyReadingsListener {
    private val db = Firebase.firestore
    /**
     * Shared and mutable. It is refilled in place rather than reassigned, so anyone holding this
     * reference sees each refresh.
     */
    val adapterData: ArrayList<OneTimeDailyReading> = ArrayList<OneTimeDailyReading>()
    /**
     * Only set inside init when a context exists, and the listener that uses it is registered only
     * in that same branch.
     */
    private lateinit var tarotCardFactory: TarotCardFactory

    init {
        Log.d("XYZ", "DailyReadingsListener called and init")
        var context = RoomApplication.getAppContext()
        context?.let {
            tarotCardFactory = TarotCardFactory(it)
            setFirestoreListener()
        }
    }

    private fun setFirestoreListener() {
        db.collection("daily_readings")
            .addSnapshotListener { data, e ->
                if (e != null) {
                    Log.w("XYZ", "DailyReadingsListener setFirestoreListener error:", e)
                    return@addSnapshotListener
                }
                if (data != null) {
                    // Cleared before the loop so each snapshot rebuilds the list in full instead
                    // of adding to the previous one.
                    try {
                        adapterData.clear()
                    } catch (e: Exception) {
                        Log.d("XYZ", "setFirestoreListener adapterData.clear() error: $e")
                    }
                    for (document in data.documents) {
                        // Each document is parsed in its own try block, so a missing field, a
                        // failed cast or fewer than three matching card titles only skips that
                        // document.
                        try {
                            val data = document.data
                            data?.let {
                                val oneTimeReadingMap =
                                    data.get("oneTimeDailyReading") as HashMap<String, Any>
                                val isClaimed = oneTimeReadingMap.get("claimed") as Boolean
                                // Claimed readings are left out of the list.
                                if (!isClaimed) {
                                    val originalCardArray =
                                        oneTimeReadingMap.get("cardTitleArray") as ArrayList<String>
                                    val threeCardsByTitle =
                                        tarotCardFactory.getThreeCardsByTitle(originalCardArray)
                                    val docId = document.id
                                    val timestamp =
                                        oneTimeReadingMap.get("timeStampCreationTime") as Timestamp
                                    // If the field is missing, toString turns it into the text
                                    // null instead of failing.
                                    val creatorId = oneTimeReadingMap.get("creatorId").toString()
                                    val title = oneTimeReadingMap.get("title").toString()
                                    val reading = oneTimeReadingMap.get("reading").toString()
                                    // Firestore returns whole numbers as Long, so the value goes
                                    // through text to reach Int; for example 250L gives 250.
                                    val charCount =
                                        oneTimeReadingMap.get("readingCharCount").toString()
                                            .toInt()
                                    val ownerId = oneTimeReadingMap.get("ownerId").toString()
                                    // claimed is false because only unclaimed documents get this
                                    // far, and rating and claim time are not set yet.
                                    val oneTimeDailyReading = OneTimeDailyReading(
                                        documentId = docId,
                                        timestamp,
                                        timeStampClaimedTime = null,
                                        creatorId = creatorId,
                                        title = title,
                                        threeCardsByTitle,
                                        cardTitleArray = null,
                                        reading,
                                        readingCharCount = charCount,
                                        rating = null,
                                        claimed = false,
                                        ownerId = ownerId,
                                        featured = false
                                    )
                                    adapterData.add(oneTimeDailyReading)
                                }
                            }
                        } catch (e: Exception) {
                            Log.d("XYZ", "getAllOneTimeDailyReadings error: $e");
                        }
                    }
                } else {
                    Log.d("XYZ", "DailyReadingsListener setFirestoreListener data: null");
                }
            }
    }
}
