/*
 * Receives captured image paths with eye scores, then the final liveness outcome and its status.
 */
package com.mirivan.kyc_plugin

interface LivenessListener {
    fun onImageCaptured(path: String, eyeOpenScore: String,eyeCloseScore: String)
    fun onLivenessResult(
        success: Boolean,
        eyeOpenScore: String,
        eyeCloseScore: String,
        successType: String,
        livelinessStatus: LivenessStatus
    )
}
