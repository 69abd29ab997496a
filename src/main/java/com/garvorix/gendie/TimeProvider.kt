package com.garvorix.gendie

/**
 * The clock is passed in rather than read directly, so due dates and day streaks can be checked
 * against a fixed time.
 */
interface TimeProvider {
    fun getCurrentTimeMillis(): Long
}
