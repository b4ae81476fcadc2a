package com.mirivan.kyc_plugin.common

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import g.g.a.d.l.h.b_2

/**
 * Graphic instance for rendering a face's bounding box within an associated graphic
 * overlay view.
 */
class FaceGraphic internal constructor(overlay: GraphicOverlay?) : GraphicOverlay.Graphic(overlay) {
  /**
   * Volatile so a face set on another thread is seen by draw; postInvalidate may be called off the
   * UI thread.
   */
  @Volatile
  private var face: b_2? = null
  private val paint: Paint
  private val textPaint: Paint
  private val boxPaint: Paint

  fun setFace(face: b_2?) {
    this.face = face
    postInvalidate()
  }

  /** Draws the face annotations for position on the supplied canvas.  */
  override fun draw(canvas: Canvas) {
    // Nothing is drawn until a face has been set.
    val face = face ?: return

    // Center of the face in view coordinates.
    val x: Float = translateX(face.e().x + face.f() / 2)
    val y: Float = translateY(face.e().y + face.a() / 2)

    // Draws a bounding box around the face.
    val xOffset: Float = scaleX(face.f() / 2.0f)
    val yOffset: Float = scaleY(face.a() / 2.0f)
    val left = x - xOffset
    val top = y - yOffset
    val right = x + xOffset
    val bottom = y + yOffset
    canvas.drawRect(left, top, right, bottom, boxPaint)
  }

  /**
   * colorIndex is shared by all instances, so each new graphic takes the next color.
   */
  companion object {
    private val COLORS = intArrayOf(Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.WHITE, Color.YELLOW)
    private var colorIndex = 0
  }

  init {
    // Incremented before use: the first instance gets CYAN, the seventh BLUE, then it repeats.
    colorIndex = (colorIndex + 1) % COLORS.size
    val selectedColor = COLORS[colorIndex]
    paint = Paint()
    paint.color = selectedColor
    textPaint = Paint()
    textPaint.color = selectedColor
    textPaint.textSize = 40.0f
    boxPaint = Paint()
    boxPaint.color = selectedColor
    boxPaint.style = Paint.Style.STROKE
    boxPaint.strokeWidth = 5.0f
  }
}
