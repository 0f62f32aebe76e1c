package com.dranebex.core.utils.log

import android.util.Log
import com.dranebex.core.DranebexCore

/** The SDK's log, filtered by the log level of the options (android.util.Log levels). */
object KusLog {
    private const val TAG = "Dranebex"

    private fun enabled(level: Int): Boolean = level >= DranebexCore.logLevel()

    fun kusLogDebug(message: String) {
        if (enabled(Log.DEBUG)) Log.d(TAG, message)
    }

    fun kusLogInfo(message: String, throwable: Throwable? = null) {
        if (enabled(Log.INFO)) Log.i(TAG, message, throwable)
    }

    fun kusLogError(message: String, throwable: Throwable? = null) {
        if (enabled(Log.ERROR)) Log.e(TAG, message, throwable)
    }

    fun kusLogPubnub(message: String) {
        if (enabled(Log.VERBOSE)) Log.v("$TAG-Pubnub", message)
    }
}
