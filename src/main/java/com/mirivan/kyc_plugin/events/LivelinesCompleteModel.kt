/*
 * Completion record holding a status, an error event name and eye scores stored as fraction
 * strings.
 */
package com.mirivan.kyc_plugin.events

data class LivelinesCompleteModel(
    val score: Score,
    val status: String,
    val event: String,
) {
    data class Score(val eyeClose: String, val eyeOpen: String)
}
