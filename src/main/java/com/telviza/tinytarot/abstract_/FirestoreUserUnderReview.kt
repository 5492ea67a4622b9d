/*
 * Reads a user's document from the Firestore "users" collection and reports its underReview flag
 * to the subclass through onReturnIsUserUnderReview.
 */
package com.telviza.tinytarot.abstract_

import com.google.firebase.firestore.FirebaseFirestore

abstract class FirestoreUserUnderReview(private val db: FirebaseFirestore) {
    abstract fun onReturnIsUserUnderReview(isUnderReview: Boolean)
    fun checkIfUserIsUnderReview(userId: String) {
        db.collection("users").document(userId).get()
            .addOnSuccessListener { document ->
                document.data?.also {
                    // The cast throws if the field holds null or any non-Boolean value.
                    if (it.containsKey("underReview")) onReturnIsUserUnderReview(it["underReview"] as Boolean)
                    else onReturnIsUserUnderReview(false)
                }
            }
    }
}
