/*
 * Drives FaceDetectionActivity through Capture and a Dart recorder. It covers permission handling,
 * the size limits on picture files, and how pictures and final results reach Dart as processImage
 * or livelinessCompleted calls. Each test idles the main looper before asserting, because the
 * results are expected only after that looper has run. @After stops the dialogs' timers.
 */
package com.mirivan.kyc_plugin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.FrameLayout
import android.widget.Toast
import com.karumi.dexter.DexterActivity
import liveliness.plugin.Dart
import liveliness.plugin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class FaceDetectionActivityTest {
    @After
    fun stopTimers() = Capture.stopTimers()

    /**
     * setLength produces a file of exactly the given byte count without writing any content, which
     * is enough for checks that look only at size.
     */
    private fun sized(capture: Capture, bytes: Long) =
        File(capture.activity.cacheDir, "picture-$bytes.jpg").apply { RandomAccessFile(this, "rw").use { it.setLength(bytes) } }

    @Test
    fun showsTheCaptureDialogOnlyWhenTheCameraIsGranted() {
        val granted = Capture()
        assertTrue(shadowOf(granted.activity).contentView is FrameLayout)
        assertTrue(granted.dialog!!.dialog!!.isShowing)

        // Denied once before, the user is asked again all the same.
        for (rationale in listOf(false, true)) {
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale)
            val refused = Capture(granted = false)
            // Refusing the camera starts DexterActivity to ask for it, and the test answers that
            // request with a denial.
            val dexter = Robolectric.buildActivity(DexterActivity::class.java,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
            Capture.idle()
            val request = shadowOf(dexter).lastRequestedPermission
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            Capture.idle()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We couldn't detect a camera on your device."))
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
            assertNull(refused.dialog)
            ShadowToast.reset()
        }
    }

    @Test
    fun sendsEachValidPictureToDartAsJpeg() {
        val capture = Capture()
        val dart = Dart().apply { attachLiveness(capture.activity) }
        val picture = File(capture.activity.cacheDir, "EyesOpen-IMG_PROFILE_1.jpg")
        // A PNG is written under a .jpg name. Dart is told the format is png, yet the decoded
        // bytes start with FF D8, the JPEG start marker, so the picture is re-encoded while
        // keeping its 40-pixel width.
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val listener = capture.dialog!!.resultListener
        listener.onImageCaptured(picture.path, "0.9", "0.1")
        Capture.idle()
        val (method, payload) = dart.methodCalls().single()
        assertEquals("processImage", method)
        // The payload is a JSON object inside processImage('...'), with the Base64 held in escaped
        // quotes and the scores given as numbers.
        val base64 = Regex("""processImage\('\{"imageFormat":"png","frameBase64": \\"([A-Za-z0-9+/=]+)\\","eyeOpen":0.9,"eyeClose":0.1\}'\)""")
            .matchEntire(payload as String)!!.groupValues[1]
        val jpeg = Base64.decode(base64, Base64.DEFAULT)
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)

        // A 4-byte file and a 10,241,024-byte file are both refused with the image_size_invalid
        // toast and add no Dart call; the single call counted below confirms this.
        for (bytes in listOf(4L, 10_241_024L)) {
            listener.onImageCaptured(sized(capture, bytes).path, "0.9", "0.1")
            Capture.idle()
            assertEquals(capture.activity.getString(R.string.image_size_invalid), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(1, dart.methodCalls().size)
    }

    @Test
    fun pictureSizeLimits() {
        val capture = Capture()
        assertFalse(capture.activity.isFileSizeValid(null))
        // The limits lie between 4 and 5 bytes and between 10,240,000 (10000 * 1024) and
        // 10,241,024 (10001 * 1024) bytes; a null path is refused.
        assertEquals(listOf(false, true, true, false),
            listOf(4L, 5L, 10_240_000L, 10_241_024L).map { capture.activity.isFileSizeValid(sized(capture, it).path) })
    }

    @Test
    fun sendsTheResultToDartAndFinishes() {
        val capture = Capture()
        val dart = Dart().apply { attachLiveness(capture.activity) }
        File(capture.activity.cacheDir, "EyesOpen-IMG_PROFILE_1.jpg").writeText("picture")
        val listener = capture.dialog!!.resultListener
        // All four results are sent before the looper runs. Dart then receives them in order, the
        // cache files are deleted and the activity finishes.
        listener.onLivenessResult(true, "0.9", "0.1", "Success", LivenessStatus.SUCCESS)
        for (status in listOf(LivenessStatus.TIME_OVER, LivenessStatus.ON_BACK_PRESSED, LivenessStatus.FAILURE)) {
            listener.onLivenessResult(false, "0.9", "0.1", "failure", status)
        }
        Capture.idle()
        assertEquals(0, capture.activity.cacheDir.listFiles()!!.count { it.isFile })
        assertTrue(capture.activity.isFinishing)
        // TIME_OVER maps to time_exceeded, ON_BACK_PRESSED to back_pressed and FAILURE to an empty
        // event; only the success result carries scores.
        assertEquals(listOf(
            """livelinessCompleted('{"status": "success","eyeOpen":0.9,"eyeClose":0.1}')""",
            """livelinessCompleted('{"status": "failure","event":\"time_exceeded\"}')""",
            """livelinessCompleted('{"status": "failure","event":\"back_pressed\"}')""",
            """livelinessCompleted('{"status": "failure","event":\"\"}')"""
        ), dart.methodCalls().map { it.second })
    }

    @Test
    fun startLivelinessSendsPicturesAndResultToDart() {
        val dart = Dart()
        dart.attachLiveness(Robolectric.buildActivity(Activity::class.java).setup().get())
        dart.call("liveliness_plugin", "startLiveliness")
        // startLiveliness starts the activity, and the intent it sent is used to build the screen
        // as Android would.
        val capture = Capture(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        capture.showSurface()
        // One open-eyed frame followed by a focus takes one picture, and the back press then ends
        // the check.
        capture.feed(eyesOpen = true)
        capture.focus()
        capture.dialog!!.dialog!!.onBackPressed()
        Capture.idle()
        val payloads = dart.methodCalls().map { it.first to (it.second as String).substringBefore("(") }
        // Both calls use the method name processImage; only the payload's leading function name
        // tells the picture apart from the final result.
        assertEquals(listOf("processImage" to "processImage", "processImage" to "livelinessCompleted"), payloads)
        assertTrue((dart.methodCalls()[1].second as String).contains("back_pressed"))
    }
}
