/*
 * Holds a reading's reader, time, title, text, three cards and card titles; each field defaults to
 * null.
 */
package com.telviza.tinytarot.objects

import com.google.firebase.Timestamp

data class QueryAnswer(
    val readerId: String? = null,
    val answeredTimestamp: Timestamp? = null,
    val readingTitle: String? = null,
    val readingText: String? = null,
    val cards: Triple<TarotCard, TarotCard, TarotCard>? = null,
    val cardTitleArray: ArrayList<String>? = null
)
