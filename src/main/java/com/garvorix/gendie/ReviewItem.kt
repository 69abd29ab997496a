/*
 * Holds a word with its next review time, interval and session flags.
 */
package com.garvorix.gendie

data class ReviewItem(
    val word: WordItem,
    var nextReviewDate: Long,
    var reviewInterval: Int,
    var failedInSession: Boolean = false,
    var toReview: Boolean = true
)
