/*
 * Holds per-language settings: locale, genders, resource ids, the audio archive URL with its
 * SHA-256, theme colour and vowels.
 */
package com.garvorix.gendie

import java.util.Locale

data class LanguageConfig(
    val id: String,
    val locale: Locale,
    val genders: List<Gender>,
    val hasIndefiniteArticles: Boolean,
    val supportsObscuration: Boolean,
    val datasetRes: Int,
    val metadataRes: Int,
    val audioZipUrl: String,
    val audioSha256: String,
    val notificationIconRes: Int,
    val displayName: String,
    val themeColor: Int,
    val vowels: String
)
