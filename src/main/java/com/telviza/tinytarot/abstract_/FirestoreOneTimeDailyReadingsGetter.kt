/*
 * Loads tarot readings from the Firestore "daily_readings" collection and turns each one into a
 * OneTimeDailyReading. The results go to abstract callbacks that a subclass must implement. The
 * four query methods differ only in how they filter on fields inside the nested
 * oneTimeDailyReading map. Every query is asynchronous, so results arrive later in the success
 * listener and are never returned directly. Each document is parsed inside its own try/catch, so
 * one malformed document is logged and skipped while the others are still delivered.
 */
package com.telviza.tinytarot.abstract_

import android.util.Log

import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The tarotCardFactory turns the card titles stored in a document into card objects.
 */
abstract class FirestoreOneTimeDailyReadingsGetter(private val db: FirebaseFirestore, private val tarotCardFactory: TarotCardFactory) {

    /**
     * Called once per successful query by getAllOneTimeDailyReadings and
     * getAllOneTimeDailyReadingsWhereNotClaimed, with an empty list when there are no documents or
     * none of them parsed.
     */
    abstract fun onReturnAllOneTimeDailyReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>)
    /**
     * Shared by getUserClaimedReadings and getUserCreatedReadings, so an implementation cannot
     * tell which of the two produced a list unless it tracks which one it called.
     */
    abstract fun onReturnUserClaimedReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>)

    fun getAllOneTimeDailyReadings()
    {
        // Runs with no filter, so both claimed and unclaimed readings come back.
        db.collection("daily_readings")
            .get()
            .addOnSuccessListener { result ->

                val readings = ArrayList<OneTimeDailyReading>()
                for (document in result) {
                    try {
                        // All fields sit in a nested map under "oneTimeDailyReading". If that key
                        // is missing, the cast of null fails, the catch block runs and the
                        // document is skipped.
                        val map = document.data["oneTimeDailyReading"] as HashMap<String, Any>
                        val titleArray = map["cardTitleArray"] as ArrayList<String>
                        val cardArray = tarotCardFactory.getThreeCardsByTitle(titleArray)
                        var isFeatured = false
                        // "featured" is optional: a document without it becomes false instead of
                        // failing the Boolean cast.
                        if(map.containsKey("featured"))
                        {
                            isFeatured = map["featured"] as Boolean
                        }

                        // String fields are built with templates, so a missing creatorId becomes
                        // the text "null" rather than throwing. readingCharCount is read as text
                        // and then parsed: a stored 42 gives "42" and then 42, while a missing
                        // field gives "null", which toInt rejects, so the document is skipped.
                        readings.add(
                            OneTimeDailyReading(
                                documentId = document.id,
                                timeStampCreationTime = map["timeStampCreationTime"] as Timestamp,
                                creatorId = "${map["creatorId"]}",
                                title = "${map["title"]}",
                                cards = cardArray,
                                reading = "${map["reading"]}",
                                readingCharCount = "${map["readingCharCount"]}".toInt(),
                                claimed = map["claimed"] as Boolean,
                                ownerId = "${map["ownerId"]}",
                                featured = isFeatured
                            )
                        )

                    } catch (ex: Exception) {
                        Log.d("XYZ", "getAllOneTimeDailyReadings error: $ex")
                    }
                }
                // Runs even when the list is empty. The failure listener only logs, so on a failed
                // query no callback fires.
                onReturnAllOneTimeDailyReadings(readings)
            }
            .addOnFailureListener { exception ->
                Log.d("XYZ", "getAllOneTimeDailyReadings failure: $exception")
            }
    }

    fun getAllOneTimeDailyReadingsWhereNotClaimed()
    {
        // The dotted path filters on the claimed field inside the nested map.
        db.collection("daily_readings")
            .whereEqualTo("oneTimeDailyReading.claimed", false)
            .get()
            .addOnSuccessListener { result ->

                val readings = ArrayList<OneTimeDailyReading>()
                for (document in result) {
                    try {
                        val map = document.data["oneTimeDailyReading"] as HashMap<String, Any>
                        val titleArray = map["cardTitleArray"] as ArrayList<String>
                        val cardArray = tarotCardFactory.getThreeCardsByTitle(titleArray)
                        var isFeatured = false
                        if(map.containsKey("featured"))
                        {
                            isFeatured = map["featured"] as Boolean
                        }

                        readings.add(
                            OneTimeDailyReading(
                                documentId = document.id,
                                timeStampCreationTime = map["timeStampCreationTime"] as Timestamp,
                                creatorId = "${map["creatorId"]}",
                                title = "${map["title"]}",
                                cards = cardArray,
                                reading = "${map["reading"]}",
                                readingCharCount = "${map["readingCharCount"]}".toInt(),
                                claimed = false,
                                ownerId = "${map["ownerId"]}",
                                featured = isFeatured
                            )
                        )

                    } catch (ex: Exception) {
                        Log.d("XYZ", "getAllOneTimeDailyReadings error: $ex")
                    }
                }
                // Uses the same callback as getAllOneTimeDailyReadings.
                onReturnAllOneTimeDailyReadings(readings)
            }
            .addOnFailureListener { exception ->
                Log.d("XYZ", "getAllOneTimeDailyReadings failure: $exception")
            }
    }

    fun getUserClaimedReadings(userId: String)
    {
        // Both equality filters apply together, so only readings that are claimed and owned by
        // userId are returned.
        db.collection("daily_readings")
            .whereEqualTo("oneTimeDailyReading.claimed", true)
            .whereEqualTo("oneTimeDailyReading.ownerId", userId)
            .get()
            .addOnSuccessListener { result ->

                val readings = ArrayList<OneTimeDailyReading>()
                for (document in result) {
                    try {
                        val map = document.data["oneTimeDailyReading"] as HashMap<String, Any>
                        val titleArray = map["cardTitleArray"] as ArrayList<String>
                        val cardArray = tarotCardFactory.getThreeCardsByTitle(titleArray)

                        readings.add(
                            OneTimeDailyReading(
                                documentId = document.id,
                                timeStampCreationTime = map["timeStampCreationTime"] as Timestamp,
                                timeStampClaimedTime = map["timeStampClaimedTime"] as Timestamp,
                                creatorId = "${map["creatorId"]}",
                                title = "${map["title"]}",
                                cards = cardArray,
                                reading = "${map["reading"]}",
                                readingCharCount = "${map["readingCharCount"]}".toInt(),
                                claimed = map["claimed"] as Boolean,
                                ownerId = "${map["ownerId"]}"
                            )
                        )

                    } catch (ex: Exception) {
                        Log.d("XYZ", "getAllOneTimeDailyReadings error: $ex")
                    }
                }
                onReturnUserClaimedReadings(readings)
            }
            .addOnFailureListener { exception ->
                Log.d("XYZ", "getAllOneTimeDailyReadings failure: $exception")
            }
    }

    fun getUserCreatedReadings(userId: String)
    {
        // Filters on creator only, so the list mixes claimed and unclaimed readings made by
        // userId.
        db.collection("daily_readings")
            .whereEqualTo("oneTimeDailyReading.creatorId", userId)
            .get()
            .addOnSuccessListener { result ->

                val readings = ArrayList<OneTimeDailyReading>()
                for (document in result) {
                    try {
                        val map = document.data["oneTimeDailyReading"] as HashMap<String, Any>
                        val titleArray = map["cardTitleArray"] as ArrayList<String>
                        val cardArray = tarotCardFactory.getThreeCardsByTitle(titleArray)

                        // The claimed time is null-checked, because an unclaimed reading may have
                        // no timeStampClaimedTime. Without this check, such a reading would be
                        // dropped by the catch block.
                        val claimedTime = if(map["timeStampClaimedTime"] != null)
                            map["timeStampClaimedTime"] as Timestamp else null

                        readings.add(
                            OneTimeDailyReading(
                                documentId = document.id,
                                timeStampCreationTime = map["timeStampCreationTime"] as Timestamp,
                                timeStampClaimedTime = claimedTime,
                                creatorId = "${map["creatorId"]}",
                                title = "${map["title"]}",
                                cards = cardArray,
                                reading = "${map["reading"]}",
                                readingCharCount = "${map["readingCharCount"]}".toInt(),
                                claimed = map["claimed"] as Boolean,
                                ownerId = "${map["ownerId"]}"
                            )
                        )

                    } catch (ex: Exception) {
                        Log.d("XYZ", "getAllOneTimeDailyReadings error: $ex")
                    }
                }
                // Reports through the claimed-readings callback. No failure listener is attached
                // here, so a failed query neither logs nor calls back.
                onReturnUserClaimedReadings(readings)
            }
    }
}
