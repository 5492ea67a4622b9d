package com.telviza.tinytarot.abstract_

import com.telviza.tinytarot.objects.Interpretation
import com.telviza.tinytarot.objects.TarotCard
import com.google.firebase.firestore.FirebaseFirestore
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Subclasses get onUserInterpretationAddSuccess only after the new entry is stored on the card's
 * aggregate document, and onUserInterpretationAddFailure when it is not.
 */
abstract class FirestoreUserAddInterpretationSetter(private val db: FirebaseFirestore) {

    fun addUserInterpretationAggregateToFirestore(userId: String, tarotCard: TarotCard, interpretation: Interpretation) {
        // Each card has its own collection named after its title in lower snake case
        val formatted = tarotCard.title.lowercase(Locale.US).replace(" ", "_")
        // For example, "Wheel of Fortune" reads wheel_of_fortune/aggregate. Locale.US keeps the
        // name the same whatever the device locale.
        val docRef = db.collection(formatted).document("aggregate")
        val userInterpretationHashMapObj = hashMapOf(
            "userId" to userId,
            "viewCount" to interpretation.viewCount,
            "meaning" to interpretation.meaning
        )
        // The whole array is read and written back in one transaction, so the stored list becomes
        // the current list plus the new entry, even when another user adds one at the same time.
        db.runTransaction { transaction ->
            val interpretationList = transaction.get(docRef).data?.get("all_interpretations") as ArrayList<HashMap<*, *>>
            interpretationList.add(userInterpretationHashMapObj)
            transaction.update(docRef, "all_interpretations", interpretationList)
            interpretationList.size
        }
                .addOnSuccessListener { listSize ->
                    // The user-side copy is written only after the card update succeeds. listSize
                    // counts the new entry, so it is 4 when 3 existed before.
                    addUserInterpretationToUserAggregate(userId, formatted, userInterpretationHashMapObj)
                    onUserInterpretationAddSuccess(tarotCard, listSize)
                }
                .addOnFailureListener {
                    onUserInterpretationAddFailure()
                }
    }

    /**
     * Entries are grouped under the formatted card title, and a card's first entry creates its
     * list.
     */
    private fun addUserInterpretationToUserAggregate(userId: String, cardTitleFormatted: String, userInterpretationHashMapObj: HashMap<*, *>) {
        val userDocRef = db.collection("users").document(userId)
        userDocRef.get().addOnSuccessListener { doc ->
            // A user doc without the field gets it with this first entry.
            val docData = doc.data?.get("user_aggregate_interpretations") as? HashMap<String, ArrayList<HashMap<*, *>>> ?: hashMapOf()
            if(docData[cardTitleFormatted] != null) {
                docData[cardTitleFormatted]!!.add(userInterpretationHashMapObj)
            }else {
                docData[cardTitleFormatted] = arrayListOf(userInterpretationHashMapObj)
            }
            doc.reference.update("user_aggregate_interpretations", docData)
        }
    }

    abstract fun onUserInterpretationAddSuccess(tarotCard: TarotCard, listSize: Int)

    abstract fun onUserInterpretationAddFailure()

}
