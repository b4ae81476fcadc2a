/*
 * Keeps a list of graphics that register themselves when they are built, and draws each one on
 * every onDraw. setCameraInfo records the frame size and camera facing, then asks for a redraw.
 * Each graphic then scales frame coordinates by view size over frame size, and mirrors x when the
 * front camera is used.
 */
package com.mirivan.kyc_plugin.common

import android.content.Context
import android.graphics.Canvas
import android.hardware.Camera
import android.util.AttributeSet
import android.view.View

/**
 * Draws its graphics over the camera preview. The preview gives it the size of the frames that the
 * detector sees and the camera's facing, so that each graphic maps frame coordinates to the view.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = ArrayList<Graphic>()
    private var previewWidth = 0
    private var previewHeight = 0
    private var facing = Camera.CameraInfo.CAMERA_FACING_BACK

    /** A graphic is drawn by the overlay that it is made for. */
    abstract class Graphic(private val overlay: GraphicOverlay?) {
        init {
            // A graphic joins the list as soon as it is constructed, so it is drawn from the next
            // onDraw with no separate add call; nothing here removes it.
            overlay?.graphics?.add(this)
        }

        abstract fun draw(canvas: Canvas)

        /**
         * With a view 1080 wide and frames 480 wide, x = 240 maps to 240 * 1080 / 480 = 540, and
         * when mirrored it maps to 1080 - 540; without an overlay, coordinates pass through
         * unchanged.
         */
        fun scaleX(horizontal: Float): Float = overlay?.run { horizontal * width / previewWidth } ?: horizontal

        fun scaleY(vertical: Float): Float = overlay?.run { vertical * height / previewHeight } ?: vertical

        /** The front camera's preview is shown mirrored. */
        fun translateX(x: Float): Float =
            if (overlay?.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) overlay.width - scaleX(x) else scaleX(x)

        fun translateY(y: Float): Float = scaleY(y)

        fun postInvalidate() {
            overlay?.postInvalidate()
        }
    }

    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        this.previewWidth = previewWidth
        this.previewHeight = previewHeight
        this.facing = facing
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        graphics.forEach { it.draw(canvas) }
    }
}
