/*
 * Stores the application context in a static field when the process starts, so code with no
 * Context can read it through appContext.
 */
package com.telviza.tinytarot

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        private var context: Context? = null
        /**
         * Null until onCreate has run.
         */
        val appContext: Context?
            get() = context
    }
}
