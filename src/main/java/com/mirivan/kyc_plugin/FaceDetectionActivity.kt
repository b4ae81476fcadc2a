/*
 * Asks for camera permission on start and, once it is granted, shows a face verification dialog
 * whose listener handles captured images and the final liveness outcome. A captured image that
 * passes the size check is compressed to JPEG, Base64-encoded and wrapped in a processImage(...)
 * string. The final outcome clears the cache directory, builds a livelinessCompleted(...) string
 * and finishes the activity. Both strings go out as local broadcasts with action
 * "niyo-liveliness-image" under the extra "dataToSend", so a receiver tells them apart by the
 * function name at the start of the string.
 */
package com.mirivan.kyc_plugin

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.mirivan.kyc_plugin.common.ImageCompressor
import com.mirivan.kyc_plugin.events.LivelinesCompleteModel
import com.mirivan.kyc_plugin.events.LivelinessEvent
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import liveliness.plugin.R
import java.io.File

class FaceDetectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_detection)

        // The dialog appears only from the granted callback, so nothing is shown until the user
        // allows the camera.
        Dexter.withContext(this)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    launchFaceCapture(this@FaceDetectionActivity)
                }

                // On denial only a toast appears, and the activity is not finished here.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Toast.makeText(
                        applicationContext,
                        "We couldn't detect a camera on your device. Please allow camera permission to continue. KYC Video is mandatory for investing in Mutual Funds.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onPermissionRationaleShouldBeShown(
                    request: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // Continuing the token lets Dexter go on to the system prompt without showing
                    // any custom rationale first.
                    token?.continuePermissionRequest()
                }

            }).check()
    }

    companion object{
        /**
         * Lets the permission listener reach the private showCaptureFragment on the given activity
         * instance.
         */
        fun launchFaceCapture(activity : FaceDetectionActivity) {
            activity.showCaptureFragment()
        }
    }

    /**
     * The result listener is attached before the dialog is committed, so every callback from the
     * dialog arrives here.
     */
    private fun showCaptureFragment() {
        val dialog = FaceVerificationDialog()
        dialog.setResultListener(object : LivenessListener {
            override fun onImageCaptured(
                path: String,
                eyeOpenScore: String,
                eyeCloseScore: String
            ) {
                // Any exception thrown while reading, compressing or encoding the file is
                // swallowed, so that frame produces neither a broadcast nor a toast.
                try {
                    if (isFileSizeValid(path)) {
                        // Compresses at JPEG quality 30, and NO_WRAP keeps the Base64 text on one
                        // line so it can sit inside the quoted payload.
                        val encodedString: String = Base64.encodeToString(ImageCompressor.encodeToJpeg(path), Base64.NO_WRAP)
                        val intent = Intent("niyo-liveliness-image")
                        // The scores are inserted unquoted, so they appear as bare JSON values:
                        // eyeOpenScore "0.92" becomes "eyeOpen":0.92.
                        intent.putExtra(
                            "dataToSend",
                            "processImage('{\"imageFormat\":\"png\",\"frameBase64\": \\\"$encodedString\\\",\"eyeOpen\":$eyeOpenScore,\"eyeClose\":$eyeCloseScore}')"
                        )
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                    } else {
                        Toast.makeText(applicationContext,
                            getString(R.string.image_size_invalid), Toast.LENGTH_SHORT).show()
                    }
                } catch (_: Exception) {
                }
            }

            override fun onLivenessResult(
                success: Boolean,
                eyeOpenScore: String,
                eyeCloseScore: String,
                successType: String,
                livelinessStatus: LivenessStatus
            ) {
                // Each direct entry of the cache directory is deleted, and a non-empty
                // subdirectory is left in place because File.delete removes only empty
                // directories.
                try {
                    val cacheDir = applicationContext.cacheDir
                    if (cacheDir != null && cacheDir.isDirectory) {
                        val children = cacheDir.list()
                        children?.indices?.forEach {
                            File(cacheDir, children[it]).delete()
                        }
                    }
                }catch(_ : Exception){
                }
                val status = if (success) "success" else "failure"
                var errorValue = ""
                // TIME_OVER maps to "time_exceeded" and ON_BACK_PRESSED to "back_pressed", while
                // SUCCESS and FAILURE leave the event empty.
                when(livelinessStatus)
                {
                    LivenessStatus.TIME_OVER ->
                        errorValue = "time_exceeded"
                    LivenessStatus.ON_BACK_PRESSED ->
                        errorValue = "back_pressed"
                    else -> {
                        errorValue = ""
                    }
                }

                // Appends fixed denominators to the scores, so eyeClose "12" becomes "12/30" and
                // eyeOpen "50" becomes "50/70".
                val scoreObj : LivelinesCompleteModel.Score
                    = LivelinesCompleteModel.Score(eyeClose = eyeCloseScore + "/30", eyeOpen = eyeOpenScore + "/70")
                val completeModel : LivelinesCompleteModel = LivelinesCompleteModel(
                    score = scoreObj,
                    status = status,
                    event = errorValue
                )
                val gson: Gson = Gson()
                val eventProps = LivelinessEvent.Props("onboarding", "wealth_mf", "liveliness", successType,
                    "liveliness")
                val event = LivelinessEvent("wealth_mf_onboarding", eventProps)

                // finish() only schedules the activity's destruction, so the broadcast below still
                // runs in this same block.
                this@FaceDetectionActivity.runOnUiThread {
                     finish()
                    var dataToSend = ""
                    // With success, eyeOpen 0.9 and eyeClose 0.1, the payload is
                    // livelinessCompleted('{"status": "success","eyeOpen":0.9,"eyeClose":0.1}'),
                    // and a failure carries only the status and the event name.
                    if(status.equals("success"))
                    {
                        // sendSuccessEvent
                        dataToSend = "livelinessCompleted('{\"status\": \"$status\",\"eyeOpen\":$eyeOpenScore,\"eyeClose\":$eyeCloseScore}')"
                    }
                    else
                    {
                        // sendFailureEvent
                        dataToSend = "livelinessCompleted('{\"status\": \"$status\",\"event\":\\\"$errorValue\\\"}')"

                    }
                    val intent = Intent("niyo-liveliness-image")
                    intent.putExtra("dataToSend", dataToSend)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
            }
        })
        // If commit throws, for example an IllegalStateException after the state has been saved,
        // the exception is swallowed and the dialog never appears.
        try {
            supportFragmentManager.beginTransaction().add(dialog, "Face Capture").commit()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns false for a null path and for a missing file, whose length is 0. Otherwise the file
     * must be over 4 bytes and at most 10000 whole KiB: 10,240,000 bytes gives 10000 and passes,
     * while 10,241,024 bytes gives 10001 and fails.
     */
    fun isFileSizeValid(photoPath: String?): Boolean =
        photoPath?.let { filePath ->
            val file = File(filePath)
            file.length() > 4 && (file.length() / 1024) <= 10000
        } ?: false
}
