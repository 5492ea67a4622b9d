package com.telviza.tinytarot.room

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.telviza.tinytarot.entities.UserThreeCardReading
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * allReadings is collected only while the LiveData has active observers; insert and delete launches
 * are cancelled when the ViewModel is cleared.
 */
class UserThreeCardReadingViewModel(private val repository: MyRoomRepository) : ViewModel() {


    // Using LiveData and caching what allReadings returns has several benefits:
    // We can put an observer on the data (instead of polling for changes) and only update the
    // the UI when the data actually changes.
    // Repository is completely separated from the UI through the ViewModel.
    val allReadings: LiveData<List<UserThreeCardReading>> = repository.allReadings.asLiveData()

    /**
     * Launching a new coroutine to insert the data in a non-blocking way
     */
    fun insert(userThreeCardReading: UserThreeCardReading): Job = viewModelScope.launch {
        repository.insert(userThreeCardReading)
    }
    /**
     * Returns the Job so a caller can join or cancel the delete.
     */
    fun deleteReading(userThreeCardReading: UserThreeCardReading): Job = viewModelScope.launch {
        repository.deleteReading(userThreeCardReading)
    }
}
