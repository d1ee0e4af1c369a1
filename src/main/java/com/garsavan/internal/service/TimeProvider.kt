/*
 * Supplies the current wall-clock time in epoch milliseconds; SystemTimeProvider reads it from
 * System.currentTimeMillis.
 */
package com.garsavan.internal.service

internal interface TimeProvider {
    fun currentTimeMillis(): Long
}

internal class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
