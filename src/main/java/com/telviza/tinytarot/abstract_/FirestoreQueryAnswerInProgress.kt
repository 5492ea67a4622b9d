package com.telviza.tinytarot.abstract_

import android.util.Log

import com.telviza.tinytarot.objects.Query
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

import org.joda.time.DateTime
import org.joda.time.Minutes

/**
 * sets and checks answerInProgress on a query doc,
 * together with the timestamp "answerInProgressSetTimestamp".
 * */
abstract class FirestoreQueryAnswerInProgress(
    private val db: FirebaseFirestore
) {

    /**
     * updates the query document with the answerInProgress boolean
     * and the time it was set
     * */
    fun updateQueryAnswerInProgress(query: Query, inProgress: Boolean){
        val docId = query.documentId
        // Without a document id, nothing is written and no callback fires.
        if (docId != null){

            // Both fields are written in one update, so the flag and its set time always change
            // together. Firestore's update fails if the doc does not exist.
            db
                .collection("user_queries")
                .document(docId)
                .update("query.answerInProgress", inProgress,
                    "query.answerInProgressSetTimestamp", Timestamp.now())
                .addOnSuccessListener {
                    onUpdateQueryAnswerInProgressSuccess()
                }
        }
    }

    /**
     * Reports through onReturnIsAnswerInProgress. The flag only counts if it was set within the
     * last 5 whole minutes; otherwise false is reported.
     */
    fun checkIfQueryAnswerInProgress(query: Query){
        val docId = query.documentId
        if (docId != null){

            db
                .collection("user_queries")
                .document(docId)
                .get()
                .addOnSuccessListener { document ->

                    if (document.data != null){
                        val data: MutableMap<String, Any> = document.data!!

                        // Expects a "query" map on the doc; the cast throws if it is absent.
                        val queryMap = data["query"] as HashMap<*, *>
                        //if the map doesn't contain the attr,
                        //answer in progress is returned as false
                        if (queryMap.containsKey("answerInProgress")){
                            if (queryMap.containsKey("answerInProgressSetTimestamp")){
                                val timestamp = queryMap["answerInProgressSetTimestamp"] as Timestamp?
                                //if the other two conditions are satisifed then we
                                //need to check the timestamp is recent...
                                if (timestamp != null){
                                    val minutes = checkHowLongAnswerHasBeenInProgress(timestamp)

                                    // minutesBetween truncates, so a flag set 5 min 59 s ago gives
                                    // 5 and still counts. It expires once 6 whole minutes have
                                    // passed.
                                    if (minutes > 5){
                                        //if more than 5 minutes, we return answer in progress as false
                                        onReturnIsAnswerInProgress(false)
                                        return@addOnSuccessListener
                                    }

                                    val inProgress = queryMap["answerInProgress"] as Boolean
                                    onReturnIsAnswerInProgress(inProgress)
                                }else{
                                    onReturnIsAnswerInProgress(false)
                                }
                            }else{
                                onReturnIsAnswerInProgress(false)
                            }
                        }else{
                            onReturnIsAnswerInProgress(false)
                        }
                    }
                }
        }else{
            Log.d("XYZ", "checkIfQueryAnswerInProgress no doc id")
        }
    }

    /**
     * Compares against the device clock. A timestamp in the future gives a negative count and so
     * never expires here.
     */
    private fun checkHowLongAnswerHasBeenInProgress(timestamp: Timestamp): Int{
        val start = DateTime(timestamp.toDate())
        val end = DateTime()
        return Minutes.minutesBetween(start, end).minutes
    }

    /**
     * callback when the in-progress flag has been updated
     * */
    abstract fun onUpdateQueryAnswerInProgressSuccess()

    /**
     * The answer result is a boolean if the answer is in progress
     * */
    abstract fun onReturnIsAnswerInProgress(isAnswerInProgress: Boolean)

}
