/*
 * Fetches answered documents from the "user_queries" Firestore collection and rebuilds each one
 * into a Query that holds a QueryAnswer. One method filters by the asker's id and the other by the
 * reader id stored inside the answer, and both parse the nested "query" map the same way. Card
 * titles are turned into cards through the TarotCardFactory. Results reach the subclass only
 * through onReturnUserQueriesWithAnswers, which runs once per successful fetch with the documents
 * that parsed, and a failed fetch never calls it. Both calls are asynchronous, so each method
 * returns before its callback fires.
 */
package com.telviza.tinytarot.abstract_

import android.util.Log

import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.Query
import com.telviza.tinytarot.objects.QueryAnswer
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Loads answered queries from firestore together with their answers.
 * */
abstract class FirestoreQueryAnswerGetter(
    private val db: FirebaseFirestore,
    private val tarotCardFactory: TarotCardFactory
) {

    /**
     * Returns all the answered queries that the user asked
     * */
    fun getUserQueriesWithAnswers(userId: String){
        // Matches only documents where query.answered is true and query.querentId equals userId,
        // so unanswered questions from the same user are left out.
        db
            .collection("user_queries")
            .whereEqualTo("query.answered", true)
            .whereEqualTo("query.querentId", userId)
            .get()
            .addOnSuccessListener { queries ->

                val queryList = arrayListOf<Query>()

                // Each document is parsed on its own, so a document with a missing field or wrong
                // type is logged and skipped without losing the rest.
                for (query in queries){
                    try {
                        // A missing "query" or "queryAnswer" map makes the cast fail, and the
                        // catch below turns that into a skipped document.
                        val queryMap = query.data["query"] as HashMap<*, *>
                        val queryAnswerMap = queryMap["queryAnswer"] as HashMap<*, *>
                        val cardTitles = queryAnswerMap["cardTitleArray"] as ArrayList<String>
                        val threeCardsList = tarotCardFactory.getThreeCardsByTitle(cardTitles)

                        // A missing string field becomes the text "null" through toString instead
                        // of throwing, while a missing timestamp fails the cast and skips the
                        // document.
                        val queryAnswer = QueryAnswer(
                            queryAnswerMap["readerId"].toString(),
                            queryAnswerMap["answeredTimestamp"] as Timestamp,
                            queryAnswerMap["readingTitle"].toString(),
                            queryAnswerMap["readingText"].toString(),
                            threeCardsList,
                            cardTitles,
                        )

                        queryList.add(
                            Query(
                                query.reference.id,
                                queryMap["querentId"].toString(),
                                queryMap["questionText"].toString(),
                                queryMap["createdTimestamp"] as Timestamp,
                                queryMap["answered"] as Boolean,
                                queryAnswer = queryAnswer
                            )
                        )
                    }catch (e: Exception){
                        Log.d(
                            "XYZ",
                            "getUserQueriesWithAnswers error: $e"
                        )
                    }
                }
                // Runs even when nothing matched or every document failed, and then passes an
                // empty list.
                onReturnUserQueriesWithAnswers(queryList)
            }
    }

    /**
     * Returns all the answered queries that the user answered as reader
     * */
    fun getUserSubmittedQueriesWithAnswers(userId: String){
        // Same parsing as the querent fetch, but it filters on the reader id inside queryAnswer,
        // so it returns the queries this user answered.
        db
            .collection("user_queries")
            .whereEqualTo("query.answered", true)
            .whereEqualTo("query.queryAnswer.readerId", userId)
            .get()
            .addOnSuccessListener { queries ->

                val queryList = arrayListOf<Query>()

                for (query in queries){
                    try {
                        val queryMap = query.data["query"] as HashMap<*, *>
                        val queryAnswerMap = queryMap["queryAnswer"] as HashMap<*, *>
                        val cardTitles = queryAnswerMap["cardTitleArray"] as ArrayList<String>
                        val threeCardsList = tarotCardFactory.getThreeCardsByTitle(cardTitles)

                        val queryAnswer = QueryAnswer(
                            queryAnswerMap["readerId"].toString(),
                            queryAnswerMap["answeredTimestamp"] as Timestamp,
                            queryAnswerMap["readingTitle"].toString(),
                            queryAnswerMap["readingText"].toString(),
                            threeCardsList,
                            cardTitles,
                        )

                        queryList.add(
                            Query(
                                query.reference.id,
                                queryMap["querentId"].toString(),
                                queryMap["questionText"].toString(),
                                queryMap["createdTimestamp"] as Timestamp,
                                queryMap["answered"] as Boolean,
                                queryAnswer = queryAnswer
                            )
                        )
                    }catch (e: Exception){
                        // The message names the other fetch method, so log lines from both fetches
                        // read the same.
                        Log.d(
                            "XYZ",
                            "getUserQueriesWithAnswers error: $e"
                        )
                    }
                }
                // Uses the same callback as the querent fetch, so the subclass cannot tell which
                // method produced the list and must track which one it called.
                onReturnUserQueriesWithAnswers(queryList)
            }
    }

    /**
     * callback with the answered queries that were read successfully
     */
    abstract fun onReturnUserQueriesWithAnswers(data: ArrayList<Query>)

}
