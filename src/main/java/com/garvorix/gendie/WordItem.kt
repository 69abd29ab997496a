package com.garvorix.gendie

/**
 * Equality and hashCode include the mutable correctCount, so changing it breaks hashed lookups.
 */
data class WordItem(
    val id: Int,
    val word: String,
    val gender: String,
    val translation: String = "",
    val examplePlPlain: String = "",      // Zwykłe zdanie po polsku
    val examplePlObscured: String = "",   // Zdanie po polsku w wersji zakrytej
    val exampleEn: String = "",
    var correctCount: Int = 0             // Licznik poprawnych odpowiedzi
)
