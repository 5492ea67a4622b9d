/*
 * Converts list and Timestamp fields into JSON strings for Room columns and back. Each call makes
 * a fresh Gson, and each save method pairs with the restore method for the same type.
 */
package com.telviza.tinytarot.room

import androidx.room.TypeConverter
import com.google.firebase.Timestamp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {
    @TypeConverter
    fun restoreList(listOfString: String?): ArrayList<String?>? {
        // The anonymous TypeToken keeps the generic element type, which a plain class literal
        // would lose at runtime.
        return Gson().fromJson(
            listOfString,
            object : TypeToken<ArrayList<String?>?>() {}.type
        )
    }

    @TypeConverter
    fun saveList(listOfString: ArrayList<String?>?): String? {
        return Gson().toJson(listOfString)
    }

    @TypeConverter
    fun restoreTimestamp(timestamp: String?): Timestamp? {
        return Gson().fromJson(
            timestamp,
            object : TypeToken<Timestamp?>() {}.type
        )
    }

    @TypeConverter
    fun saveTimestamp(timestamp: Timestamp?): String? {
        return Gson().toJson(timestamp)
    }
}
