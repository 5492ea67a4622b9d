/*
 * Describes a querent's question with its creation time, answer-status flags and a required
 * QueryAnswer; documentId alone defaults to null.
 */
package com.telviza.tinytarot.objects

import com.google.firebase.Timestamp

data class Query(
    val documentId: String? = null,
    val querentId: String,
    val questionText: String,
    val createdTimestamp: Timestamp,
    val answered: Boolean = false,
    val answerInProgress: Boolean = false,
    val answerInProgressSetTimestamp: Timestamp? = null,
    val queryAnswer: QueryAnswer
)
