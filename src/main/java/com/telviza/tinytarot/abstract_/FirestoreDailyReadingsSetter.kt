package com.telviza.tinytarot.abstract_

import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.google.firebase.firestore.FirebaseFirestore

abstract class FirestoreDailyReadingsSetter(private val db: FirebaseFirestore) {

   /**
    * onDailyReadingAddSuccess fires only when the write succeeds, onDailyReadingAddFailure when it
    * fails.
    */
   fun addOneTimeDailyReadingToFirestore(oneTimeDailyReading: OneTimeDailyReading) {

        val collectionRef = db.collection("daily_readings")

        // The reading is nested under a single "oneTimeDailyReading" field of the new document.
        val oneTimeDailyReadingMap = hashMapOf(
            "oneTimeDailyReading" to oneTimeDailyReading,
        )

        // Add a new document with a generated id
        collectionRef.add(oneTimeDailyReadingMap)
            .addOnSuccessListener { documentReference ->
                onDailyReadingAddSuccess()
            }
            .addOnFailureListener {
                onDailyReadingAddFailure()
            }

    }

    abstract fun onDailyReadingAddSuccess()

    abstract fun onDailyReadingAddFailure()



}
