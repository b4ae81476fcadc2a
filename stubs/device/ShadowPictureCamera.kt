// Stand-in for a device camera's picture: Robolectric's ShadowCamera hands takePicture's JPEG
// callback an empty array; this shadow hands it the last NV21 preview frame, turned to RGB and compressed as JPEG.
package device

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

@Implements(Camera::class)
class ShadowPictureCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera
    private var frame = ByteArray(0)

    override fun invokePreviewCallback(data: ByteArray) {
        frame = data
        super.invokePreviewCallback(data)
    }

    /**
     * The raw callback is never called, and the shutter and JPEG callbacks run before takePicture
     * returns; the real Camera delivers them afterwards on its event thread.
     */
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val (width, height) = camera.parameters.previewSize.run { width to height }
        fun byte(i: Int) = frame[i].toInt() and 0xFF
        fun channel(value: Double) = value.toInt().coerceIn(0, 255)
        val pixels = IntArray(width * height) { i ->
            val chroma = width * height + i / width / 2 * width + i % width / 2 * 2
            val luma = byte(i).toDouble()
            val v = byte(chroma) - 128
            val u = byte(chroma + 1) - 128
            Color.rgb(channel(luma + 1.402 * v), channel(luma - 0.344 * u - 0.714 * v), channel(luma + 1.772 * u))
        }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        shutter?.onShutter()
        jpeg?.onPictureTaken(out.toByteArray(), camera)
    }
}
