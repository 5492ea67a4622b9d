package com.telviza.tinytarot.abstract_

import com.telviza.tinytarot.objects.Query
import com.telviza.tinytarot.objects.QueryAnswer
import com.google.firebase.firestore.FirebaseFirestore

/**
 * When an answer is sent, we want to update the FirestoreQuery doc
 * with answered status and the QueryAnswer as a new attribute.
 * */
abstract class FirestoreQueryAnswerSetter(
    private val db: FirebaseFirestore
) {

    /**
     * updates the query doc with an answer
     * */
    fun updateQueryWithAnswer(query: Query, queryAnswer: QueryAnswer){
        val docId = query.documentId
        // Without a document id, nothing is written and no callback fires.
        if (docId != null){

            // The answer and answered = true go in one update, so a doc is never marked answered
            // without its answer. The QueryAnswer object is stored as a nested map.
            db
                .collection("user_queries")
                .document(docId)
                .update("query.queryAnswer", queryAnswer,
                    "query.answered", true)
                .addOnSuccessListener {
                    // Only called on success; a failed write gives no callback.
                    onQueryAnswerUpdateSuccess()
                }
        }
    }

    /**
     * callback when query answer is successfully uploaded
     * */
    abstract fun onQueryAnswerUpdateSuccess()

}
