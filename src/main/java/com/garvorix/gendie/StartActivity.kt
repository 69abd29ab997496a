package com.garvorix.gendie

/**
 * This set is top-level, so it outlives any activity instance for the whole process, and a word
 * added twice is kept once.
 */
private val sessionFailedWords = mutableSetOf<String>()
