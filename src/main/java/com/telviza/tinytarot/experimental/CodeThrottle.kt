/*
 * Runs a block only if more than 300 ms have passed since the last run; calls within 300 ms of
 * construction are also skipped.
 */
package com.telviza.tinytarot.experimental

class CodeThrottle() {
    private var lastEventTime: Long = System.currentTimeMillis()

    companion object {
        const val MIN_INTERVAL = 300
    }
    fun throttle(code: () -> Unit) {
        val now = System.currentTimeMillis()
        if (now - lastEventTime > MIN_INTERVAL) {
            lastEventTime = now
            code()
        }
    }
}
