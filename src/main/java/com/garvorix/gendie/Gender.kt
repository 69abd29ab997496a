/*
 * Describes one grammatical gender, with an optional indefinite-form label.
 */
package com.garvorix.gendie

data class Gender(
    val id: String,
    val displayName: String,
    val indefiniteDisplayName: String? = null
)
