/*
 * Holds a camera source until both the source and the SurfaceView's surface exist, then starts it
 * once. After starting, it gives the overlay the frame size and facing, and tells the listener.
 * Whichever comes last, start or surfaceCreated, triggers the launch.
 */
package com.mirivan.kyc_plugin.common.facedetection

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.mirivan.kyc_plugin.common.GraphicOverlay

/** Shows a camera source's preview on its SurfaceView, under the overlay that it holds. */
class FaceDetectionCameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface PreviewListener {
        fun onPreviewReady()
    }

    private val surfaceView = SurfaceView(context)
    private var surfaceAvailable = false
    private var cameraSource: CameraSource? = null
    private var overlay: GraphicOverlay? = null
    private var listener: PreviewListener? = null

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceAvailable = true
                try {
                    // A failure here comes from the surface callback, where no caller can receive
                    // it, so it is only logged.
                    startIfReady()
                } catch (e: Exception) {
                    Log.e("CameraSourcePreview", "Could not start the camera source", e)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The camera keeps running; only a later start waits for a new surface.
                surfaceAvailable = false
            }
        })
        addView(surfaceView)
    }

    /** Starts the camera now if the surface exists, else once it does; a failure now is thrown. */
    fun start(cameraSource: CameraSource, overlay: GraphicOverlay, listener: PreviewListener) {
        this.cameraSource = cameraSource
        this.overlay = overlay
        this.listener = listener
        startIfReady()
    }

    private fun startIfReady() {
        val source = cameraSource ?: return
        if (!surfaceAvailable) return
        // Cleared before starting, so each source starts at most once, even if start throws or the
        // surface is created again.
        cameraSource = null
        source.start(surfaceView.holder)
        // Runs after source.start, because that call is what sets previewWidth and previewHeight.
        overlay?.setCameraInfo(source.previewWidth, source.previewHeight, source.facing)
        listener?.onPreviewReady()
    }
}
