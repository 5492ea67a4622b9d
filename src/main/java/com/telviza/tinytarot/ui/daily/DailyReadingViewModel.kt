/*
 * Keeps a private MutableLiveData text and exposes it to observers only as read-only LiveData.
 */
package com.telviza.tinytarot.ui.daily

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DailyReadingViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = ""
    }
    val text: LiveData<String> = _text
}
