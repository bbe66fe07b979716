package com.cyvelin.auth.utils

import android.util.Log
import com.cyvelin.auth.InternalOpenPassApi

/**
 * Writes the SDK's messages to the Android log. A message is built only when it is logged.
 */
@InternalOpenPassApi
public class Logger {
    public fun i(tag: String, message: () -> String) {
        Log.i(tag, message())
    }

    public fun e(tag: String, throwable: Throwable? = null, message: () -> String) {
        Log.e(tag, message(), throwable)
    }
}
