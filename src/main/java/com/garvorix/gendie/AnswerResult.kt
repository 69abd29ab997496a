/*
 * Bundles the outcome of one answer: correctness, mastery, optional streak message and points.
 */
package com.garvorix.gendie

data class AnswerResult(
    val isCorrect: Boolean,
    val wordMastered: Boolean,
    val streakMessage: String?,
    val scorePoints: Int
)
