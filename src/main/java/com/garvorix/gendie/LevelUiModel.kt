/*
 * Bundles a PatternLevel with its progress percentage and description as one value.
 */
package com.garvorix.gendie

data class LevelUiModel(
    val level: PatternLevel,
    val progressPercent: Float,
    val description: String
)
