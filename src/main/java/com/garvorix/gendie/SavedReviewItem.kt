package com.garvorix.gendie

import com.google.gson.annotations.SerializedName

/**
 * Represents a word saved for later review.
 */
data class SavedReviewItem(
    @SerializedName("uid") val wordIndex: Int? = null,
    @SerializedName("id") val wordId: String,
    @SerializedName("d") val nextReviewDate: Long,
    @SerializedName("i") val reviewInterval: Int,
    @SerializedName("c") val correctCount: Int
)
