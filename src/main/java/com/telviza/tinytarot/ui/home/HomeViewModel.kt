/*
 * Supplies one heading string, set at construction, for observers to read.
 */
package com.telviza.tinytarot.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "Here's your reading:"
    }
    /**
     * Exposed as read-only LiveData, so only this class can change the value.
     */
    val text: LiveData<String> = _text
}
