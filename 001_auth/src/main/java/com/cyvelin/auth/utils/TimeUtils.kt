package com.cyvelin.auth.utils

/**
 * The wall clock, behind an instance so that flows can be given another one.
 */
internal class TimeUtils {
    fun currentTimeMs(): Long = System.currentTimeMillis()
}
