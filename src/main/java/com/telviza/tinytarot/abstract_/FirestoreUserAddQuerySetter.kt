/*
 * Stores a user's question as a new, unanswered query and reports the result through two abstract
 * callbacks that subclasses implement.
 */
package com.telviza.tinytarot.abstract_

import com.telviza.tinytarot.objects.Query
import com.telviza.tinytarot.objects.QueryAnswer
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

abstract class FirestoreUserAddQuerySetter(private var db: FirebaseFirestore) {

    fun addUserQueryToFirestore(queryText: String, userId: String) {
        val ts = Timestamp.now()
        val answer = QueryAnswer()
        val query = Query(
            querentId = userId,
            questionText = queryText,
            createdTimestamp = ts,
            answered = false,
            queryAnswer = answer
        )
        // The Query is nested under the key "query" in a new auto-ID document, and its answered
        // flag of false is what getAllUserQueries filters on.
        db.collection("user_queries").add(hashMapOf("query" to query))
            .addOnSuccessListener {
                onUserQueryAddSuccess()
            }
            .addOnFailureListener {
                onUserQueryAddFailure()
            }
    }

    abstract fun onUserQueryAddSuccess()

    abstract fun onUserQueryAddFailure()

}
