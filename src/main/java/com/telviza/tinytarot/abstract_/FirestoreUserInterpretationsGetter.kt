/*
 * Reads and rebuilds the interpretations a user wrote, which are kept both in each card's
 * "aggregate" document and in a per-user map in "users". getUserAggregateInterpretations turns the
 * user's "user_aggregate_interpretations" map into Interpretation lists keyed by card title and
 * hands them to onReturnUserInterpretationsList. aggregateUserInterpretations rebuilds that map by
 * scanning each card's aggregate document for entries that carry the user's id. Every read is
 * asynchronous, so results arrive only in success listeners, and failures are not reported.
 */
package com.telviza.tinytarot.abstract_

import android.util.Log
import com.telviza.tinytarot.objects.Interpretation
import com.telviza.tinytarot.objects.TarotCard
import com.google.firebase.firestore.FirebaseFirestore
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

abstract class FirestoreUserInterpretationsGetter(private val db: FirebaseFirestore) {
    /**
     * This reads "interpretations", not "user_aggregate_interpretations", and only logs each
     * card's first entry. A user doc without the field logs nothing.
     */
    fun getAllUserInterpretationsFromFirestore(userId: String) {
        val docRef = db.collection("users").document(userId)
        docRef.get().addOnSuccessListener { doc ->
            @Suppress("UNCHECKED_CAST")
            val userInterpretations: HashMap<String, ArrayList<HashMap<String, Any>>> = doc.data?.get("interpretations") as? HashMap<String, ArrayList<HashMap<String, Any>>>
                ?: return@addOnSuccessListener
            for((cardTitle, listOfInterp) in userInterpretations.entries) {
                Log.d("XYZ", "meaning: ${listOfInterp[0]["meaning"]}, viewCount: ${listOfInterp[0]["viewCount"]}")
            }
        }
    }

    /**
     * Nothing is delivered, not even an empty map, when the user document lacks the field or the
     * read fails.
     */
    fun getUserAggregateInterpretations(userId: String) {
        db.collection("users").document(userId).get().addOnSuccessListener { doc ->
            if(doc.data?.containsKey("user_aggregate_interpretations") == true) {
                @Suppress("UNCHECKED_CAST")
                val map = doc.data?.get("user_aggregate_interpretations") as HashMap<String, ArrayList<HashMap<String, Any>>>
                val interpretationsByCardTitle = mutableMapOf<String, ArrayList<Interpretation>>()
                for((cardTitle, listOfInterpretations) in map.entries) {
                    for(i in listOfInterpretations.indices) {
                        // Firestore returns whole numbers as Long, so viewCount goes through its
                        // string form: a stored 5 becomes "5" and then the Int 5.
                        val interpretation = Interpretation(
                            userId,
                            viewCount = listOfInterpretations[i]["viewCount"].toString().toInt(),
                            meaning = listOfInterpretations[i]["meaning"].toString()
                        )
                        // Entries are grouped by the stored map's key, so a card with three stored
                        // entries yields one list of three Interpretations.
                        if (interpretationsByCardTitle[cardTitle] != null) {
                            interpretationsByCardTitle[cardTitle]!!.add(interpretation)
                        } else {
                            interpretationsByCardTitle[cardTitle] = arrayListOf(interpretation)
                        }
                    }
                }
                onReturnUserInterpretationsList(interpretationsByCardTitle)
            }
        }
    }

    fun aggregateUserInterpretations(userId: String, fullDeckOfCards: ArrayList<TarotCard>) {
        // Every card's callback below shares this map, and it fills up as the per-card reads
        // finish, in whatever order they arrive.
        val listOfUserCreatedInterpretations = hashMapOf<String, ArrayList<HashMap<String, Any>>>()
        for(i in fullDeckOfCards.indices) {
            // Uses the same lower-snake-case collection naming as the add path, so "The Fool" maps
            // to the collection "the_fool".
            val formatted = fullDeckOfCards[i].title.lowercase(Locale.US).replace(" ", "_")
            val docRef = db.collection(formatted).document("aggregate")
            docRef.get().addOnSuccessListener { doc ->
                @Suppress("UNCHECKED_CAST")
                val allCardInterpretations = doc.data?.get("all_interpretations") as ArrayList<HashMap<String, Any>>
                for(j in allCardInterpretations.indices) {
                    // Only entries whose userId equals the given id are kept, and the copies leave
                    // out the userId field.
                    if(allCardInterpretations[j]["userId"] == userId) {
                        if(listOfUserCreatedInterpretations[formatted] != null) {
                            listOfUserCreatedInterpretations[formatted]!!.add(
                                hashMapOf(
                                    "viewCount" to allCardInterpretations[j]["viewCount"].toString().toInt(),
                                    "meaning" to allCardInterpretations[j]["meaning"].toString()
                                )
                            )
                        }else {
                            listOfUserCreatedInterpretations[formatted] = arrayListOf(
                                hashMapOf(
                                    "viewCount" to allCardInterpretations[j]["viewCount"].toString().toInt(),
                                    "meaning" to allCardInterpretations[j]["meaning"].toString()
                                )
                            )
                        }
                    }
                }
                // This runs once per card read, and each run writes the whole map gathered so far,
                // so the document holds every card's entries only after the last read has
                // finished.
                db.collection("users").document(userId).update("user_aggregate_interpretations", listOfUserCreatedInterpretations)
            }
        }
    }

    abstract fun onReturnUserInterpretationsList(mapOfUserCreatedInterpretations: Map<String, ArrayList<Interpretation>>)

}
