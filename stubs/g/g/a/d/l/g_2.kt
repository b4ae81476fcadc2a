// Stand-in for Play services vision's Tracker (not served): told of a face as it appears (c),
// moves (d) and goes (b), and when the detector is released (a).
package g.g.a.d.l

/**
 * Every method is abstract here, unlike the real Tracker, whose methods have empty bodies.
 */
abstract class g_2<T> {
    abstract fun a()

    abstract fun b(detections: b_2.a<T>)

    abstract fun c(id: Int, item: T)

    abstract fun d(detections: b_2.a<T>, item: T)
}
