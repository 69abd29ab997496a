/*
 * Hands the parsed map and the raw JSON to the activity's validateAndRestore.
 */
package com.garvorix.gendie

fun validateRestoredBackup(
    activity: SettingsActivity,
    genericMap: Map<String, Any>,
    jsonString: String
) {
    activity.validateAndRestore(genericMap, jsonString)
}
