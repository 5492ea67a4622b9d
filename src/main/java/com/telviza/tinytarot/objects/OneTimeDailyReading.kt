/*
 * Holds one daily reading's Firestore timestamps, creator, title and text; the claim time, owner,
 * rating and cards stay null unless supplied, and featured defaults to false.
 */
package com.telviza.tinytarot.objects

import com.google.firebase.Timestamp

data class OneTimeDailyReading(
    val documentId: String? = null,
    val timeStampCreationTime: Timestamp,
    val timeStampClaimedTime: Timestamp? = null,
    val creatorId: String,
    val title: String,
    val cards: Triple<TarotCard, TarotCard, TarotCard>? = null,
    val cardTitleArray: ArrayList<String>? = null, val reading: String, val readingCharCount: Int,
    val rating: Int? = null, val claimed: Boolean, val ownerId: String? = null, val featured: Boolean = false
)
