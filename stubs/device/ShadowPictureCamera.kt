// Stand-in for a device camera's picture: Robolectric's ShadowCamera hands takePicture's JPEG
// callback an empty array; this shadow hands it the last preview frame compressed as JPEG.
package device

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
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

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val size = camera.parameters.previewSize
        val out = ByteArrayOutputStream()
        YuvImage(frame, ImageFormat.NV21, size.width, size.height, null)
            .compressToJpeg(Rect(0, 0, size.width, size.height), 90, out)
        shutter?.onShutter()
        jpeg?.onPictureTaken(out.toByteArray(), camera)
    }
}
