// Stand-in for Play services vision's Detector (not served): it takes the camera's frames, turns
// their luma plane upright and hands what detect() finds to its processor.
package g.g.a.d.l

import android.util.SparseArray

abstract class b_2<T> {
    /** The detections of one frame. */
    class a<T>(private val items: SparseArray<T>) {
        fun a(): SparseArray<T> = items
    }

    interface Processor<T> {
        fun receiveDetections(detections: a<T>)

        fun release()
    }

    private var processor: Processor<T>? = null

    fun f(processor: Processor<T>) {
        this.processor = processor
    }

    /** Whether the detector can work. */
    fun b(): Boolean = true

    protected abstract fun detect(luma: ByteArray, width: Int, height: Int): SparseArray<T>

    /** Takes an NV21 frame that the given quarter turns clockwise set upright. */
    fun receiveFrame(nv21: ByteArray, width: Int, height: Int, rotation: Int) {
        var luma = nv21.copyOf(width * height)
        var w = width
        var h = height
        repeat(rotation % 4) {
            val turned = ByteArray(w * h)
            for (y in 0 until h) for (x in 0 until w) turned[x * h + (h - 1 - y)] = luma[y * w + x]
            luma = turned
            w = h.also { h = w }
        }
        processor?.receiveDetections(a(detect(luma, w, h)))
    }

    fun release() {
        processor?.release()
    }
}
