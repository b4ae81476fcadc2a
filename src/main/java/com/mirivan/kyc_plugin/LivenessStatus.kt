/*
 * Reasons a liveness run ends; TIME_OVER and ON_BACK_PRESSED become named failure events.
 */
package com.mirivan.kyc_plugin

enum class LivenessStatus {
    ON_BACK_PRESSED, SUCCESS, TIME_OVER, FAILURE
}
