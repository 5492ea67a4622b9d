/*
 * Loads the unanswered queries from "user_queries" and passes them to onReturnAllUserQueries as
 * Query objects. The callback runs only when the read succeeds, and it gets an empty list when no
 * document matches.
 */
package com.telviza.tinytarot.abstract_

import android.util.Log
import com.telviza.tinytarot.objects.Query
import com.telviza.tinytarot.objects.QueryAnswer
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.ArrayList
import java.util.HashMap

abstract class FirestoreUserQueryGetter(private var db: FirebaseFirestore) {
    fun getAllUserQueries() {
        db.collection("user_queries").whereEqualTo("query.answered", false)
            .get().addOnSuccessListener { results ->
                val allQueries = ArrayList<Query>()
                for (doc in results) {
                    // A document whose fields have unexpected types is logged and left out, and
                    // the remaining documents are still processed.
                    try {
                        val data = doc.data["query"] as HashMap<String, Any>
                        val docId = doc.reference.id
                        // The Firestore document id is kept on the Query, but the stored answer is
                        // not read, so each query gets a fresh QueryAnswer.
                        val queryObj = Query(
                            docId,
                            data["querentId"].toString(),
                            data["questionText"].toString(),
                            data["createdTimestamp"] as Timestamp,
                            data["answered"] as Boolean,
                            queryAnswer = QueryAnswer()
                        )
                        allQueries.add(queryObj)
                    }catch (e:Exception) {
                        Log.d("XYZ", "getAllUserQueries error: $e")
                    }
                }
                onReturnAllUserQueries(allQueries)
            }
    }
    abstract fun onReturnAllUserQueries(data: ArrayList<Query>)
}
