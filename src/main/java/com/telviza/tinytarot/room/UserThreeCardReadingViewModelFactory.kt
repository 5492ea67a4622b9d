/*
 * Lets a ViewModelProvider build the readings ViewModel with a repository passed in, which the
 * default no-argument factory cannot do.
 */
package com.telviza.tinytarot.room

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UserThreeCardReadingViewModelFactory(private val repository: MyRoomRepository) : ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(UserThreeCardReadingViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UserThreeCardReadingViewModel(repository) as T
        }
        // Any other requested class fails here rather than being cast wrongly.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
