/*
 * Circular face-capture overlay: onDraw works out faceBounds and draws a coloured ring, and
 * dispatchDraw then lays a white mask with a transparent circular hole over it. The mask bitmap is
 * built lazily at view size and dropped on every layout, so the hole follows size changes.
 */
package com.ralnora.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import kotlin.math.min

import liveliness.plugin.R

class RectangleFaceView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  var faceBounds: Rect = Rect()
  /**
   * Redraws at once so the ring switches between the highlight and plain colours.
   */
  var highLight = false
    set(value) {
      field = value
      invalidate()
    }
  val bgPaint: Paint = Paint().apply {
    style = Paint.Style.FILL
  }
  val bgColor: Int
  private var faceBitmap: Bitmap? = null

  init {
    bgColor = context.resources.getColor(R.color.background)
    bgPaint.color = bgColor
  }

  protected fun renderMask(canvas: Canvas) {
    // A new bitmap the size of the view is made each time the mask is rebuilt.
    faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val faceCanvas = Canvas(faceBitmap!!)
    val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
    }
    faceCanvas.drawRect(viewRect, p)
    // Circle to cut out (the hole).
    p.color = Color.TRANSPARENT
    // With a transparent source, SRC_OUT clears the white pixels under the circle, leaving a
    // see-through hole.
    p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
    // For a 1080x1920 view this is 540 minus the face_inset dimension, the same radius onDraw uses
    // for its ring.
    val radius = min(width, height) / 2 - resources.getDimensionPixelSize(R.dimen.face_inset)
    faceCanvas.drawCircle(
      (width / 2).toFloat(),
      (height / 2).toFloat(),
      radius.toFloat(),
      p
    )
  }

  fun dpToPx(context: Context, dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
      dp, context.resources.displayMetrics)
  }

  /**
   * Runs after onDraw, so the opaque mask covers any part of the ring that lies outside the hole.
   */
  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    if (faceBitmap == null) {
      renderMask(canvas)
    }
    faceBitmap?.let {
      canvas.drawBitmap(it, 0f, 0f, null)
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    val rectPaint = Paint().apply {
      strokeWidth = dpToPx(context, 12f)
      style = Paint.Style.STROKE
      color = Color.RED
      isAntiAlias = true
    }
    val centerX = canvas.width / 2
    val centerY = canvas.height / 2

    //Face bounds
    val rect = Rect(
      centerX - canvas.width / 3,
      centerY - canvas.height / 4,
      centerX + canvas.width / 3,
      centerY + canvas.height / 4
    )
    // For a 1080x1920 canvas the box spans 180..900 across and 480..1440 down, two thirds of the
    // width and half the height, centred.
    faceBounds.set(rect)
    val radius = min(width, height) / 2 - resources.getDimensionPixelSize(R.dimen.face_inset)

    // Both branches draw the same circle; only the colour depends on highLight.
    if (highLight) {
      rectPaint.color = context.resources.getColor(R.color.highlight)
      canvas.drawCircle(
        rect.centerX().toFloat(), rect.centerY().toFloat(),
        radius.toFloat(),
        rectPaint
      )
    } else {
      rectPaint.color = context.resources.getColor(R.color.plain)
      canvas.drawCircle(
        rect.centerX().toFloat(), rect.centerY().toFloat(),
        radius.toFloat(),
        rectPaint
      )
    }
  }

  override fun isInEditMode() = true

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // Dropping the bitmap makes the next dispatchDraw rebuild the mask for the new size.
    faceBitmap = null
  }
}
