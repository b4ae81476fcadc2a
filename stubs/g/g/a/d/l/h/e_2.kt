// Stand-in for Play services vision's largest-face processor (not served): hands the tracker the
// largest face of each frame.
package g.g.a.d.l.h

import g.g.a.d.l.g_2

/**
 * The real processor uses its detector to focus; here it goes unused.
 */
class e_2(detector: c_2, private val tracker: g_2<b_2>) : g.g.a.d.l.b_2.Processor<b_2> {
    private var tracking = false

    override fun receiveDetections(detections: g.g.a.d.l.b_2.a<b_2>) {
        val faces = detections.a()
        if (faces.size() == 0) {
            tracking = false
            tracker.b(detections)
            return
        }
        val largest = (0 until faces.size()).map { faces.valueAt(it) }.maxBy { it.f() * it.a() }
        if (!tracking) tracker.c(0, largest)
        tracking = true
        tracker.d(detections, largest)
    }

    override fun release() {
        tracker.a()
    }
}
