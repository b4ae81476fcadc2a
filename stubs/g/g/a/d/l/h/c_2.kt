// Stand-in for Play services vision's FaceDetector (not served), a plain one: a face is a run of
// adjacent columns holding pixels of luma >= 128, its box spans those columns and the rows where
// they hold such pixels. With classification 1, an eye's open probability is the share of rows, in
// the band from a quarter to half of the box's height, holding a pixel of luma < 64: in the box's
// left half for c(), its right half for d(); -1 when that part of the band is dark throughout (eye
// covered, not classified).
package g.g.a.d.l.h

import android.content.Context
import android.graphics.PointF
import android.util.SparseArray

class c_2 private constructor(private val classificationType: Int) : g.g.a.d.l.b_2<b_2>() {
    /**
     * The context is ignored here; the real builder keeps it to create the detector.
     */
    class a(context: Context) {
        private var classificationType = 0

        fun b(classificationType: Int) = apply { this.classificationType = classificationType }

        fun a() = c_2(classificationType)
    }

    override fun detect(luma: ByteArray, width: Int, height: Int): SparseArray<b_2> {
        fun lum(x: Int, y: Int) = luma[y * width + x].toInt() and 0xFF
        val faces = SparseArray<b_2>()
        var x = 0
        while (x < width) {
            val left = x
            var top = height
            var bottom = -1
            while (x < width) {
                val first = (0 until height).indexOfFirst { lum(x, it) >= 128 }
                if (first < 0) break
                top = minOf(top, first)
                bottom = maxOf(bottom, (0 until height).indexOfLast { lum(x, it) >= 128 })
                x++
            }
            if (x > left) {
                val w = x - left
                val h = bottom - top + 1
                fun eyeOpen(from: Int, to: Int): Float {
                    if (classificationType != 1) return -1f
                    val band = top + h / 4 until top + h / 2
                    if (band.all { y -> (from until to).all { lum(it, y) < 64 } }) return -1f
                    return band.count { y -> (from until to).any { lum(it, y) < 64 } }.toFloat() / band.count()
                }
                val face = b_2(PointF(left.toFloat(), top.toFloat()), w.toFloat(), h.toFloat(),
                    eyeOpen(left, left + w / 2), eyeOpen(left + w / 2, x))
                // Ids here restart at 0 in left-to-right order each frame; the real detector keeps
                // a tracked face's id across frames.
                faces.append(faces.size(), face)
            }
            x++
        }
        return faces
    }
}
