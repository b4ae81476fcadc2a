/*
 * Builds FaceDetectionActivity the way a device would for tests. The constructor first sets up the
 * camera list and the camera permission, then builds the activity. It registers the shown dialog
 * for timer cleanup and swaps the dialog's result listener for a Recorder. Tests then drive the
 * flow through showSurface, feed and focus, each of which idles the main looper so posted work has
 * run before the test asserts.
 */
package com.mirivan.kyc_plugin

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import com.mirivan.kyc_plugin.common.facedetection.CameraSource
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera

/** Starts FaceDetectionActivity as Android does and plays the device: surface, frames, focus. */
class Capture(intent: android.content.Intent? = null, cameraAvailable: Boolean = true, granted: Boolean = true) {
    /**
     * Kotlin runs init blocks and property initializers in the order they are declared, so this
     * runs before the activity is built and the activity sees this camera and permission state.
     */
    init {
        ShadowCamera.clearCameraInfo()
        if (cameraAvailable) {
            // The only camera is a front one. With cameraAvailable false there is no camera at
            // all, so CameraSource.start finds no match and throws IOException.
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        }
        shadowOf(RuntimeEnvironment.getApplication()).run {
            if (granted) grantPermissions(Manifest.permission.CAMERA) else denyPermissions(Manifest.permission.CAMERA)
        }
    }

    val controller: ActivityController<FaceDetectionActivity> =
        Robolectric.buildActivity(FaceDetectionActivity::class.java, intent).setup().also { idle() }
    val activity: FaceDetectionActivity = controller.get()
    val dialog get() = activity.supportFragmentManager.findFragmentByTag("Face Capture") as FaceVerificationDialog?
    private val shown = dialog?.also { started += it }
    /**
     * The Recorder takes over the dialog's listener and forwards each call, so the activity still
     * gets every result while the test reads calls.
     */
    val recorder = shown?.let { Recorder(it.resultListener).also { r -> it.resultListener = r } }

    /** The preview's surface comes into being; the face view is drawn once, as the screen does. */
    fun showSurface() {
        // Child 0 is the SurfaceView that the preview adds in its init. The loop walks a copy of
        // the callbacks, so changes made during surfaceCreated don't affect it.
        val holder = shadowOf(dialog!!.preview.getChildAt(0) as SurfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        render()
    }

    fun render(): Bitmap {
        val view = dialog!!.faceView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    val camera: Camera?
        get() = dialog!!.cameraSource()?.camera

    /** Feeds a 640x480 NV21 frame with a bright box for each face and, when open, dark pupils; null covers the eyes. */
    fun feed(eyesOpen: Boolean?, vararg faces: Rect = arrayOf(Rect(200, 120, 360, 360))) {
        // 640 * 480 luma bytes at 0 (black) followed by 640 * 480 / 2 chroma bytes at 128 (no
        // colour), 460800 bytes in all.
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) 0 else 128.toByte() }
        for (face in faces) {
            for (y in face.top until face.bottom) for (x in face.left until face.right) frame[y * 640 + x] = 200.toByte()
            // The eye band covers the second quarter of the face's height: for the default box
            // that is rows 180 to 239, with pupils at x = 240 and x = 320. When eyesOpen is null,
            // the whole band is darkened.
            if (eyesOpen != false) for (y in face.top + face.height() / 4 until face.top + face.height() / 2) {
                if (eyesOpen == null) for (x in face.left until face.right) frame[y * 640 + x] = 20
                frame[y * 640 + face.left + face.width() / 4] = 20
                frame[y * 640 + face.left + face.width() * 3 / 4] = 20
            }
        }
        Shadow.extract<ShadowCamera>(camera).invokePreviewCallback(frame)
        idle()
    }

    /** The camera reports focus; the dialog then takes its picture. */
    fun focus() {
        Shadow.extract<ShadowCamera>(camera).invokeAutoFocusCallback(true, camera)
        idle()
    }

    class Recorder(private val inner: LivenessListener) : LivenessListener by inner {
        val calls = mutableListOf<List<Any>>()

        override fun onImageCaptured(path: String, eyeOpenScore: String, eyeCloseScore: String) {
            calls += listOf(path, eyeOpenScore, eyeCloseScore)
            inner.onImageCaptured(path, eyeOpenScore, eyeCloseScore)
        }

        override fun onLivenessResult(
            success: Boolean, eyeOpenScore: String, eyeCloseScore: String, successType: String, livelinessStatus: LivenessStatus
        ) {
            calls += listOf(success, eyeOpenScore, eyeCloseScore, successType, livelinessStatus)
            inner.onLivenessResult(success, eyeOpenScore, eyeCloseScore, successType, livelinessStatus)
        }
    }

    companion object {
        private val started = mutableListOf<FaceVerificationDialog>()

        /** The dialogs' countdowns run on their own threads: none outlives its test. */
        fun stopTimers() {
            // Cancels both countdowns of every dialog that any Capture showed, then forgets them.
            started.forEach { it.timer.cancel(); it.redirectTimer.cancel() }
            started.clear()
        }

        /**
         * Reads the dialog's private cameraSource field by reflection; the result is null when the
         * dialog holds no source.
         */
        fun FaceVerificationDialog.cameraSource() = FaceVerificationDialog::class.java.getDeclaredField("cameraSource")
            .apply { isAccessible = true }.get(this) as CameraSource?

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Idles the main looper until the condition holds; the dialog's timers run in real time. */
        fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            // Polls every 20 ms and idles the main looper between checks so posted UI updates
            // land; asserts "timed out" once the given number of seconds has passed.
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                Thread.sleep(20)
                idle()
            }
        }
    }
}
