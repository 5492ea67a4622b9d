/*
 * Holds one interpretation; meaning and viewCount must be passed in, while user, index, list and
 * Firestore document reference default to null.
 */
package com.telviza.tinytarot.objects

import com.google.firebase.firestore.DocumentReference

data class Interpretation(
    val userId: String? = null,
    val index: Int? = null,
    val interpretationList: ArrayList<HashMap<*, *>>? = null,
    val docRef: DocumentReference? = null,
    val viewCount: Int, val meaning: String
)
