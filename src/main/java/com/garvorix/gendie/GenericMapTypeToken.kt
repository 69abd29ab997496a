/*
 * Gives Gson the full Map<String, Any> type, which erasure would otherwise lose.
 */
package com.garvorix.gendie

import com.google.gson.reflect.TypeToken

class GenericMapTypeToken : TypeToken<Map<String, Any>>()
