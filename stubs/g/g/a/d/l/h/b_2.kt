// Stand-in for Play services vision's Face (not served): its box in the upright frame and each
// eye's open probability (-1 when not classified).
package g.g.a.d.l.h

import android.graphics.PointF

class b_2(
    private val position: PointF,
    private val width: Float,
    private val height: Float,
    private val leftEyeOpen: Float,
    private val rightEyeOpen: Float
) {
    fun e(): PointF = position

    fun f(): Float = width

    fun a(): Float = height

    fun c(): Float = leftEyeOpen

    fun d(): Float = rightEyeOpen
}
