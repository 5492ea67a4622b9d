/*
 * Loads user interpretations of a card from the Firestore collection named by the card title,
 * builds an Interpretation for each map entry, and hands the list to the subclass through
 * onReturnUserInterpretationList. One path reads the "all_interpretations" array of the single
 * "aggregate" document; the other reads the "interpretations" array of every document in the
 * collection. Results arrive asynchronously in the Task success listeners.
 */
package com.telviza.tinytarot.abstract_

import android.util.Log
import com.telviza.tinytarot.objects.Interpretation
import com.google.firebase.firestore.FirebaseFirestore

abstract class FirestoreCardMeaningGetter(private var db: FirebaseFirestore) {

    fun getUserInterpretationsAggregateByCardTitle(cardTitle: String) {

        val docRef = db.collection(cardTitle).document("aggregate")
        docRef.get()
            .addOnSuccessListener { documentSnapshot ->

                try {
                val listOfUserInterpretationObjects: ArrayList<Interpretation> = ArrayList()

                // When the snapshot is null the callback still fires, with an empty list.
                if(documentSnapshot != null) {

                    // If the document does not exist, data is null and the cast throws; the catch
                    // below logs it and no callback is made.
                    val interpretationsArrayList: ArrayList<HashMap<*, *>> =
                        documentSnapshot.data?.get("all_interpretations") as ArrayList<HashMap<*, *>>


                    for ((index, interpretation) in interpretationsArrayList.withIndex()) {

                        // Each entry is given its index, the whole array and the document
                        // reference, so an Interpretation can point back to its place in the
                        // stored array.
                        listOfUserInterpretationObjects.add(
                            Interpretation(
                                interpretationsArrayList[index]["userId"].toString(),
                                index,
                                interpretationsArrayList,
                                documentSnapshot.reference,
                                interpretationsArrayList[index]["viewCount"].toString().toInt(),
                                interpretationsArrayList[index]["meaning"].toString()
                            )
                        )

                    }

                }
                    // The callback sits inside the try, so an exception thrown by the subclass is
                    // logged like a parse error.
                    onReturnUserInterpretationList(listOfUserInterpretationObjects)
                } catch (e: Exception) {
                    Log.d("XYZ", "getUserInterpretationsAggregateByCardTitle error: $e")
                }
            }

    }


    /**
     * Each listed document contributes its entries in order, and the index restarts at 0 for each
     * document.
     */
    fun getUserInterpretationsByCardTitle(cardTitle: String) {

        db.collection(cardTitle)
                .get()
                .addOnSuccessListener { result ->

                    val listOfUserInterpretationObjects: ArrayList<Interpretation> = ArrayList()


                        for (document in result) {

                            // Documents without interpretations, such as "aggregate", are skipped.
                            val interpretationsArrayList = document.data["interpretations"] as? ArrayList<HashMap<*, *>> ?: continue

                            for ((index, interpretation) in interpretationsArrayList.withIndex()) {

                                // Firestore returns numbers as Long, so viewCount goes through
                                // toString().toInt(): 5L becomes "5" and then 5. No userId is
                                // passed on this path.
                                listOfUserInterpretationObjects.add(
                                    Interpretation(
                                        index = index,
                                        interpretationList = interpretationsArrayList,
                                        docRef = document.reference,
                                        viewCount = interpretationsArrayList[index]["viewCount"].toString().toInt(),
                                        meaning = interpretationsArrayList[index]["meaning"].toString()
                                    )
                                )

                            }

                        }

                    // Fires once, after every document is read, with an empty list if none had
                    // interpretations.
                    onReturnUserInterpretationList(listOfUserInterpretationObjects)



                }
                .addOnFailureListener { exception ->
                    Log.d("XYZ", "Error getting documents: ", exception)
                }

    }


    /**
     * Runs on the main thread, because the listeners are added without an executor.
     */
    abstract fun onReturnUserInterpretationList(listOfUserInterpretationObjects: ArrayList<Interpretation>)



}
