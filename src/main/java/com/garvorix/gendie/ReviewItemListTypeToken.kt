/*
 * Subclassing TypeToken keeps the List<ReviewItem> generic type past erasure for Gson.
 */
package com.garvorix.gendie

import com.google.gson.reflect.TypeToken

internal class ReviewItemListTypeToken : TypeToken<List<ReviewItem>>()
