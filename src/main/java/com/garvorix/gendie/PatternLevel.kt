package com.garvorix.gendie

/**
 * One level of the raw metadata file (config.metadataRes), a JSON array parsed by Gson. The field
 * names are the JSON keys, so renaming one breaks every metadata file.
 */
data class PatternLevel(
    val id: String,
    val title: String,
    val description: String,
    val mSuf: String,
    val fSuf: String,
    val nSuf: String,
    val isExc: Boolean
)
