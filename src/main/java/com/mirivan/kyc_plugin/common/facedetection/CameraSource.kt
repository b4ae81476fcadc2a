/*
 * Turns a Builder's requested size, facing, fps and focus mode into a configured Camera. start
 * picks the first camera with that facing and chooses the nearest supported preview size and fps
 * range. It also sets NV21, works out the display and frame rotation, and streams every preview
 * frame to the detector. previewWidth and previewHeight mean something only after start, and
 * camera is non-null only between a successful start and release.
 */
package com.mirivan.kyc_plugin.common.facedetection

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.WindowManager
import g.g.a.d.l.b_2
import java.io.IOException
import kotlin.math.abs

/**
 * Opens the camera of one facing with the supported preview size, fps range and focus mode nearest
 * to those asked for, shows its preview on a SurfaceHolder and hands each NV21 preview frame, with
 * its size and rotation in quarter turns, to the detector.
 */
class CameraSource private constructor(
    private val context: Context,
    private val detector: b_2<*>,
    private val width: Int,
    private val height: Int,
    val facing: Int,
    private val fps: Float,
    private val focusMode: String?
) {
    fun interface PictureCallback {
        fun onPictureTaken(data: ByteArray)
    }

    fun interface AutoFocusCallback {
        fun onAutoFocus(success: Boolean)
    }

    var camera: Camera? = null
        private set

    /** The size of the frames as the detector sees them, turned upright. */
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set

    /**
     * The defaults are 640x480, the back camera and 30 fps unless a setter changes them; with no
     * focus mode set, the camera keeps its own.
     */
    class Builder(private val context: Context, private val detector: b_2<*>) {
        private var width = 640
        private var height = 480
        private var facing = Camera.CameraInfo.CAMERA_FACING_BACK
        private var fps = 30.0f
        private var focusMode: String? = null

        fun setSize(width: Int, height: Int) = apply { this.width = width; this.height = height }

        fun setFacing(facing: Int) = apply { this.facing = facing }

        fun setFps(fps: Float) = apply { this.fps = fps }

        fun setFocusMode(focusMode: String) = apply { this.focusMode = focusMode }

        fun build() = CameraSource(context, detector, width, height, facing, fps, focusMode)
    }

    @Throws(IOException::class)
    fun start(holder: SurfaceHolder) {
        val info = Camera.CameraInfo()
        // firstOrNull stops at the first match, so info still holds that camera's orientation for
        // the rotation worked out below.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == facing
        } ?: throw IOException("No camera with facing $facing")
        val camera = Camera.open(id)
        val parameters = camera.parameters
        // Picks the smallest sum of width and height differences: when 640x480 is asked for and
        // 640x480 and 1280x720 are offered, the distances are 0 and 640 + 240 = 880, so 640x480
        // wins.
        val size = parameters.supportedPreviewSizes.minBy { abs(it.width - width) + abs(it.height - height) }
        // Supported ranges are in thousandths of a frame per second, hence fps * 1000: for 30 fps,
        // [30000, 30000] scores 0 and beats [15000, 30000], which scores 15000.
        val range = parameters.supportedPreviewFpsRange.minBy { abs(fps * 1000 - it[0]) + abs(fps * 1000 - it[1]) }
        parameters.setPreviewSize(size.width, size.height)
        parameters.setPreviewFpsRange(range[0], range[1])
        parameters.previewFormat = ImageFormat.NV21
        if (focusMode in parameters.supportedFocusModes) parameters.focusMode = focusMode
        camera.parameters = parameters

        val degrees = 90 * (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val front = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        // For the back camera with sensor orientation 90 on an unrotated display, angle is 90. For
        // the front camera with orientation 270 on a display turned once (90 degrees), angle is
        // (270 + 90) % 360 = 0.
        val angle = if (front) (info.orientation + degrees) % 360 else (info.orientation - degrees + 360) % 360
        // The front preview is shown mirrored, so its display orientation is the complement of
        // angle: for angle 270 it is 90.
        camera.setDisplayOrientation(if (front) (360 - angle) % 360 else angle)
        val rotation = angle / 90
        // An odd number of quarter turns swaps the sides, so a 640x480 frame at rotation 1 is
        // reported as 480x640.
        previewWidth = if (rotation % 2 == 0) size.width else size.height
        previewHeight = if (rotation % 2 == 0) size.height else size.width

        camera.setPreviewCallback { data, _ -> detector.receiveFrame(data, size.width, size.height, rotation) }
        camera.setPreviewDisplay(holder)
        camera.startPreview()
        // Stored only after the preview is running, so a throw anywhere above leaves camera null.
        this.camera = camera
    }

    /** The preview stops for a picture; it starts again before the callback gets the JPEG. */
    fun takePicture(callback: PictureCallback) {
        camera?.takePicture(null, null) { data, camera ->
            camera.startPreview()
            callback.onPictureTaken(data)
        }
    }

    fun autoFocus(callback: AutoFocusCallback) {
        camera?.autoFocus { success, _ -> callback.onAutoFocus(success) }
    }

    /** Stops and frees the camera, and releases the detector. */
    fun release() {
        camera?.run {
            // Inside run the receiver is the Camera, so release() here frees the camera, not this
            // source. The callback is cleared first so that no frame reaches the detector after
            // the detector is released.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        detector.release()
    }
}
