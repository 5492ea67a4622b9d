/*
 * Defines a Room table row for one three-card reading, keyed by documentId, with a Firebase
 * creation Timestamp, an optional claim time, creator and optional owner ids, the reading text and
 * its character count, and claimed and featured flags.
 */
package com.telviza.tinytarot.entities

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.firebase.Timestamp

@Keep // Prevent class name from being changed by Proguard.
@Entity(tableName = "user_three_card_reading_table")
data class UserThreeCardReading (
    @PrimaryKey val documentId: String,
    val timeStampCreationTime: Timestamp,
    val timeStampClaimedTime: Timestamp? = null,
    val creatorId: String,
    val title: String,
    val cardTitleArray: ArrayList<String>? = null,
    val reading: String,
    val readingCharCount: Int,
    val claimed: Boolean = false,
    val ownerId: String? = null,
    val featured: Boolean = false,
)
