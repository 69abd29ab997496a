/*
 * Holds one fixed configuration per supported language and resolves a language id string to one of
 * them. Each entry is built from positional arguments, so their order must match the
 * LanguageConfig constructor. ALL_LANGUAGES sets the order the language picker shows, and lookups
 * go through a map keyed by each config's id. Because of that map, any id not in the list yields
 * the Polish entry rather than null.
 */
package com.garvorix.gendie

import java.util.Locale

object LanguageManager {

    /**
     * Polish is both the fallback for getLanguage and the language behind the "pl" default that
     * MainActivity and MyApp use when no current language is stored.
     */
    val POLISH = LanguageConfig(
        "pl",
        Locale("pl", "PL"),
        listOf(
            Gender("ten", "Ten"),
            Gender("ta", "Ta"),
            Gender("to", "To")
        ),
        false,
        true,
        R.raw.dataset_polish,
        R.raw.types_metadata_pl,
        "https://assets.example/gendie/v1.0.1.pl/Gendie_polish_audio.zip",
        "c05df326ec78f1b0ed407be3e28b19decd7332c86c67f4dfe66361acec6b1709",
        R.drawable.ic_stat_name,
        "Polish",
        R.color.polish_red,
        "aeiouy\u0105\u0119\u00f3"
    )

    /**
     * French is the only entry whose Gender values take a third argument. It is also the only one
     * passing true as the first of its two boolean arguments.
     */
    val FRENCH = LanguageConfig(
        "fr",
        Locale.FRANCE,
        listOf(
            Gender("le", "Le", "Un"),
            Gender("la", "La", "Une")
        ),
        true,
        true,
        R.raw.dataset_french,
        R.raw.types_metadata_fr,
        "https://assets.example/gendie/v1.0.0.fr/Gendie_french_audio.zip",
        "d54f966803ab70e76f4dcc5400d3107bcac4c3bd7719dd39b9e7697d57eb6873",
        R.drawable.ic_stat_name,
        "French",
        R.color.french_blue,
        "aeiouy\u00e9\u00e0\u00e8\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb\u00eb\u00ef"
    )

    val GERMAN = LanguageConfig(
        "de",
        Locale.GERMANY,
        listOf(
            Gender("der", "Der"),
            Gender("die", "Die"),
            Gender("das", "Das")
        ),
        false,
        true,
        R.raw.dataset_german,
        R.raw.types_metadata_de,
        "https://assets.example/gendie/v1.0.0.de/Gendie_german_audio.zip",
        "59589aaeffed6bb13fd53df4f9a17226011c9b02dfe387f6a07b18ff56718969",
        R.drawable.ic_stat_name,
        "German",
        R.color.german_black,
        "aeiou\u00e4\u00f6\u00fc"
    )

    /**
     * Russian and Hebrew are the two entries that pass false for both boolean arguments.
     */
    val RUSSIAN = LanguageConfig(
        "ru",
        Locale("ru", "RU"),
        listOf(
            Gender("\u044d\u0442\u043e\u0442", "\u042d\u0442\u043e\u0442"),
            Gender("\u044d\u0442\u0430", "\u042d\u0442\u0430"),
            Gender("\u044d\u0442\u043e", "\u042d\u0442\u043e")
        ),
        false,
        false,
        R.raw.dataset_russian,
        R.raw.types_metadata_ru,
        "https://assets.example/gendie/v1.0.0.ru/Gendie_russian_audio.zip",
        "1007687c583675650990866ecc1e7ffeb7dd94b22c2f1e456ca131b1ce1c4538",
        R.drawable.ic_stat_name,
        "Russian",
        R.color.russian_blue,
        "\u0430\u0435\u0451\u0438\u043e\u0443\u044b\u044d\u044e\u044f"
    )

    val HEBREW = LanguageConfig(
        "he",
        Locale("he", "IL"),
        listOf(
            Gender("\u05d6\u05d4", "\u05d6\u05b6\u05d4"),
            Gender("\u05d6\u05d0\u05ea", "\u05d6\u05b9\u05d0\u05ea")
        ),
        false,
        false,
        R.raw.dataset_hebrew,
        R.raw.types_metadata_he,
        "https://assets.example/gendie/v1.0.0.he/Gendie_hebrew_audio.zip",
        "50717052a646ecf5aab831f1219600735fe43c9b4bef25de0ad843c5385ff2d7",
        R.drawable.ic_stat_name,
        "Hebrew",
        R.color.hebrew_blue,
        "\u05d0\u05d4\u05d5\u05d9"
    )

    /**
     * The picker maps a tapped row back through this list by index. MainActivity also accepts an
     * intent language id only if it appears here.
     */
    val ALL_LANGUAGES = listOf(POLISH, FRENCH, GERMAN, RUSSIAN, HEBREW)
    /**
     * associateBy keeps the last element for a repeated id, so every id must be unique or the
     * earlier config can never be returned by getLanguage.
     */
    private val LANG_MAP = ALL_LANGUAGES.associateBy { it.id }

    // Unknown ids fall back to Polish
    fun getLanguage(id: String): LanguageConfig {
        // The lookup is case-sensitive: "de" returns GERMAN, but "DE" or "es" both return POLISH.
        return LANG_MAP[id]  ?: POLISH
    }
}
