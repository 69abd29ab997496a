/*
 * Exposes a single Gson instance, created once with default settings, for shared use.
 */
package com.garvorix.gendie

import com.google.gson.Gson

object AppUtils {
    val gson = Gson()
}
