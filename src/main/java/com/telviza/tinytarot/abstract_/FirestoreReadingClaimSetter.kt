package com.telviza.tinytarot.abstract_

import android.util.Log

import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import org.joda.time.DateTime

/**
 * claims a one-time daily reading for a user and records the claim time
 * */
abstract class FirestoreReadingClaimSetter(
    private val db: FirebaseFirestore,
) {

    //marks the daily reading as claimed by the user if nobody has claimed it yet
    fun updateReadingClaimed(userId: String, oneTimeDailyReading: OneTimeDailyReading, prefs: Prefs){
        val docId = oneTimeDailyReading.documentId
        // Without a document id, nothing is read and no callback fires.
        if (docId != null){

            db
                .collection("daily_readings")
                .document(docId)
                .get()
                .addOnSuccessListener { dailyReadingSnapshot ->
                    val data = dailyReadingSnapshot.data
                    // A missing reading doc gives no callback.
                    if (data != null){
                        try {
                            val oneTimeReadingMap = data["oneTimeDailyReading"] as HashMap<*, *>
                            val claimed = oneTimeReadingMap["claimed"] as Boolean

                            // An already claimed reading is reported as onUserClaimSuccess(false),
                            // also when another user claims it first.
                            if (claimed){
                                onUserClaimSuccess(false)
                            }else{
                                // Owner, claimed flag and claim time are written together in one
                                // transaction that reads the flag again, so of two users who both
                                // saw the reading unclaimed only the first claims it.
                                db.runTransaction { transaction ->
                                    val current = transaction.get(dailyReadingSnapshot.reference)
                                        .data?.get("oneTimeDailyReading") as HashMap<*, *>
                                    if (current["claimed"] as Boolean) return@runTransaction false
                                    transaction.update(
                                        dailyReadingSnapshot.reference,
                                        "oneTimeDailyReading.ownerId", userId,
                                        "oneTimeDailyReading.claimed", true,
                                        "oneTimeDailyReading.timeStampClaimedTime", Timestamp.now()
                                    )
                                    true
                                }
                                    .addOnSuccessListener { claimedNow ->
                                        // Success is reported only after the user doc is read in
                                        // setUserReadingClaimed.
                                        if (claimedNow) setUserReadingClaimed(userId, prefs) else onUserClaimSuccess(false)
                                    }
                            }
                        }catch (e: Exception){
                            // A missing map or a non-Boolean "claimed" field is logged only; no
                            // callback fires.
                            Log.d("XYZ", e.toString())
                        }
                    }
                }

        }
    }

    //records the claim time on the user doc in firestore
    //and in the prefs
    private fun setUserReadingClaimed(userId: String, prefs: Prefs){
        db
            .collection("users")
            .document(userId)
            .get()
            .addOnSuccessListener { userSnapshot ->
                val data = userSnapshot.data
                if (data != null){

                    // An existing field is updated. Otherwise set with merge adds lastClaim
                    // without overwriting the other user fields.
                    if (data.containsKey("lastClaim")){
                        // The same Timestamp goes to Firestore and to prefs, so both hold the same
                        // claim time.
                        val lastClaim = Timestamp.now()
                        userSnapshot
                            .reference
                            .update("lastClaim", lastClaim)

                        // Joda's DateTime.toString() stores an ISO-8601 string in the device's
                        // time zone.
                        val nowDateTime = DateTime(lastClaim.toDate()).toString()
                        prefs.setPrefLastClaim(nowDateTime)

                        // Called without waiting for the lastClaim write to finish.
                        onUserClaimSuccess(true)

                    }else{
                        val lastClaim = Timestamp.now()
                        val values = hashMapOf<String, Any>("lastClaim" to lastClaim)
                        userSnapshot
                            .reference
                            .set(values, SetOptions.merge())

                        val nowDateTime = DateTime(lastClaim.toDate()).toString()
                        prefs.setPrefLastClaim(nowDateTime)

                        onUserClaimSuccess(true)
                    }
                }
            }
            .addOnFailureListener{
                // A failed user read is only logged, so onUserClaimSuccess never fires.
                Log.d(
                    "XYZ",
                    "setUserReadingClaimed failure: $it"
                )
            }
    }

    /**
     * false means the reading was already claimed; true means the claim was written and lastClaim
     * was recorded.
     */
    abstract fun onUserClaimSuccess(success: Boolean)

}
