/*
 * Gson maps the short JSON keys uid, id and c onto these fields, and wordIndex may be absent.
 */
package com.garvorix.gendie

import com.google.gson.annotations.SerializedName

data class SavedPatternItem(
    @SerializedName("uid") val wordIndex: Int? = null,
    @SerializedName("id") val wordId: String,
    @SerializedName("c") val correctCount: Int
)
