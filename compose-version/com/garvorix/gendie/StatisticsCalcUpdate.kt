/*
 * Writes precomputed completion, mastered and mastery figures into Compose state holders, so
 * composables reading them recompose.
 */
package com.garvorix.gendie

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

suspend fun statisticsCalcUpdate(
    calcCompletion: Float,
    calcMastered: Int,
    calcMasteryPercent: Float,
    completionPercent: MutableFloatState,
    masteredCount: MutableIntState,
    learnedCount: MutableIntState,
    totalReviewingCount: MutableIntState,
    masteryPercent: MutableFloatState
) {
    completionPercent.floatValue = calcCompletion
    masteredCount.intValue = calcMastered
    // Copied from learnedCount, which the caller must have updated before this call.
    totalReviewingCount.intValue = learnedCount.intValue
    masteryPercent.floatValue = calcMasteryPercent
}
