/*
 * Wraps the app's default SharedPreferences in typed getters and setters for four keys: last
 * claim, first sign-in, deck selected and deck prefix. Each setter saves with apply(), so later
 * reads in this process see the new value at once, while the disk write happens in the background.
 */
package com.telviza.tinytarot

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

const val LAST_CLAIM_KEY = "last_claim_key"
const val FIRST_SIGN_IN_KEY = "first_sign_in_key"
const val DECK_SELECTED_KEY = "deck_selected_key"
const val DECK_PREFIX_KEY = "deck_prefix_key"

class Prefs(context: Context) {
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getPrefLastClaim(): String {
        // A missing key yields an empty string, and the elvis keeps the result non-null for Kotlin
        // callers.
        return sharedPreferences.getString(LAST_CLAIM_KEY, "") ?: ""
    }

    fun setPrefLastClaim(value: String) {
        sharedPreferences.edit().putString(LAST_CLAIM_KEY, value).apply()
    }

    fun getPrefFirstSignIn(): Boolean {
        // Reads true until setPrefFirstSignIn stores false.
        return sharedPreferences.getBoolean(FIRST_SIGN_IN_KEY, true)
    }

    fun setPrefFirstSignIn(value: Boolean) {
        sharedPreferences.edit().putBoolean(FIRST_SIGN_IN_KEY, value).apply()
    }

    fun getPrefDeckSelected(): Boolean {
        return sharedPreferences.getBoolean(DECK_SELECTED_KEY, false)
    }

    fun setPrefDeckSelected(value: Boolean) {
        sharedPreferences.edit().putBoolean(DECK_SELECTED_KEY, value).apply()
    }

    fun getPrefDeckPrefix(): String {
        // Falls back to "seekins_" whenever no prefix has been saved.
        return sharedPreferences.getString(DECK_PREFIX_KEY, "seekins_") ?: "seekins_"
    }

    fun setPrefDeckPrefix(value: String) {
        sharedPreferences.edit().putString(DECK_PREFIX_KEY, value).apply()
    }
}
