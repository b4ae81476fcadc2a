/*
 * Drives FaceVerificationDialog through Capture to check several things: the window, mask and ring
 * colours, the countdown, face guidance, the picture sequence, timeouts, the back press and the
 * camera permission flow. Frames come from Capture.feed and pictures from Capture.focus. The
 * dialog's countdowns run in real time, so waitFor polls until they have ticked, and @After
 * cancels them.
 */
package com.mirivan.kyc_plugin

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import com.mirivan.kyc_plugin.Capture.Companion.cameraSource
import com.mirivan.kyc_plugin.Capture.Companion.waitFor
import liveliness.plugin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceVerificationDialogTest {
    @After
    fun stopTimers() = Capture.stopTimers()

    private fun color(capture: Capture, id: Int) = capture.activity.resources.getColor(id, null)

    /** The ring's colour, at a point just inside the hole. */
    private fun ring(capture: Capture): Int {
        val bitmap = capture.render()
        // For a bitmap 480 wide and 800 high with an inset of 24 px, radius is 240 - 24 = 216. The
        // sample then sits at (240, 400 - 216 + 3) = (240, 187), 3 px below the top of the hole.
        val radius = minOf(bitmap.width, bitmap.height) / 2 -
            capture.activity.resources.getDimensionPixelSize(R.dimen.face_inset)
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2 - radius + 3)
    }

    @Test
    fun opensFullScreenWithMaskCountdownAndPreview() {
        val capture = Capture()
        val dialog = capture.dialog!!
        val window = dialog.dialog!!.window!!
        // The dialog's window spans the full width and hides the status bar.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.attributes.width)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        capture.showSurface()
        val mask = capture.render()
        // A white corner and a transparent centre show that the mask covers the screen except for
        // the face hole.
        assertEquals(Color.WHITE, mask.getPixel(0, 0))
        assertEquals(Color.TRANSPARENT, mask.getPixel(mask.width / 2, mask.height / 2))
        assertEquals(color(capture, R.color.plain), ring(capture))
        // The camera is let go while the screen is paused and opened again on resuming.
        val camera = capture.camera
        // pause must release the camera and resume opens a new one, which is why capture.camera is
        // read again further down.
        capture.controller.pause()
        assertTrue(shadowOf(camera).isReleased)
        capture.controller.resume()

        waitFor { dialog.timerText.text.isNotEmpty() }
        val first = dialog.timerText.text.toString()
        // The first non-empty text is kept, and the test waits for the next tick, which must show
        // one second less.
        waitFor { dialog.timerText.text.toString() != first }
        val seconds = Regex("Time remaining (\\d+) seconds ")
        assertEquals(
            seconds.matchEntire(first)!!.groupValues[1].toInt() - 1,
            seconds.matchEntire(dialog.timerText.text)!!.groupValues[1].toInt()
        )
        assertEquals(View.VISIBLE, dialog.loadingView.visibility)
        assertTrue(shadowOf(capture.camera).isPreviewing)
        // Play services are not available here: their error dialog shows over the capture dialog.
        assertNotSame(dialog.dialog, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Whether the overlay draws anything: the face's box. */
    private fun boxDrawn(capture: Capture): Boolean {
        val overlay = capture.dialog!!.overlay
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            .any { it != Color.TRANSPARENT }
    }

    @Test
    fun guidesTheFaceIntoTheFrame() {
        val capture = Capture()
        capture.showSurface()
        val status = capture.dialog!!.statusText
        // No box is drawn before any frame. A centred face with no pupils draws the box, shows
        // face_inside_frame and turns the ring to the highlight colour.
        assertFalse(boxDrawn(capture))
        capture.feed(eyesOpen = false)
        assertTrue(boxDrawn(capture))
        assertEquals(capture.activity.getString(R.string.face_inside_frame), status.text)
        assertEquals(color(capture, R.color.highlight), ring(capture))
        // A face at the top edge, rows 0 to 59, counts as outside the frame, and the ring goes
        // back to plain.
        capture.feed(eyesOpen = false, Rect(200, 0, 360, 60))
        assertEquals(capture.activity.getString(R.string.face_outside_frame), status.text)
        assertEquals(color(capture, R.color.plain), ring(capture))
        // Two faces side by side bring the single-face message.
        capture.feed(eyesOpen = false, Rect(100, 120, 250, 360), Rect(400, 120, 550, 360))
        assertEquals("Only your face should be shown", status.text)
    }

    @Test
    fun savesOpenClosedAndBlinkPicturesThenReportsSuccess() {
        val capture = Capture()
        capture.showSurface()
        val dialog = capture.dialog!!
        // Covered eyes (not classified) after the first picture start the checks again.
        for (eyesOpen in listOf(true, null, true, false, true)) {
            capture.feed(eyesOpen)
            if (eyesOpen != null) capture.focus()
        }
        val pictures = capture.recorder!!.calls.take(4)
        val names = pictures.map { File(it[0] as String).name }
        assertTrue(names[0].matches(Regex("EyesOpen-IMG_PROFILE_\\d+\\.jpg")))
        assertTrue(names[1].matches(Regex("EyesOpen-IMG_PROFILE_\\d+\\.jpg")))
        assertTrue(names[2].matches(Regex("EyeClosed-IMG_PROFILE_\\d+\\.jpg")))
        assertTrue(names[3].matches(Regex("EyeBlinked-IMG_PROFILE_\\d+\\.jpg")))
        // Scores come as open then closed: 1.0/0.0 for the open-eyed pictures and 0.0/1.0 for the
        // closed one.
        assertEquals(listOf(listOf("1.0", "0.0"), listOf("1.0", "0.0"), listOf("0.0", "1.0"), listOf("1.0", "0.0")), pictures.map { it.drop(1) })
        // The 640x480 frame, mirrored and turned 90 degrees: its pixel (x, y) lands at (479 - y, 639 - x).
        val saved = BitmapFactory.decodeFile(pictures[0][0] as String)
        assertEquals(listOf(480, 640), listOf(saved.width, saved.height))
        // Saved pixel (139, 429) comes from frame point (210, 340), inside the face box and below
        // the eye band, so it is bright. Pixel (139, 210) comes from frame point (429, 340), right
        // of the box, so it stays dark.
        assertTrue(Color.red(saved.getPixel(479 - 340, 639 - 210)) > 150)
        assertTrue(Color.red(saved.getPixel(479 - 340, 210)) < 50)
        assertEquals(capture.activity.getString(R.string.liveness_complete), dialog.statusText.text)

        val countdown = mutableListOf<String>()
        // Records every text seen while waiting for the fifth recorded call, which is the final
        // result.
        waitFor {
            countdown += dialog.timerText.text.toString()
            capture.recorder.calls.size == 5
        }
        // Only the distinct redirect texts are compared, so each of the seconds 4 down to 1 must
        // appear once and in order.
        assertEquals((4 downTo 1).map { "Redirecting in $it seconds " }, countdown.distinct().filter { it.startsWith("Redirecting") })
        assertEquals(listOf(true, "1.0", "0.0", "Success", LivenessStatus.SUCCESS), capture.recorder.calls[4])
        assertNull(capture.dialog)
    }

    @Test
    fun reportsTimeOverBeforeTheBlinkPicture() {
        // Each pair gives a picture count and the expected successType: NA with no picture,
        // Failure with one or two.
        for ((pictures, successType) in listOf(0 to "NA", 1 to "Failure", 2 to "Failure")) {
            val capture = Capture()
            capture.showSurface()
            for (eyesOpen in listOf(true, false).take(pictures)) {
                capture.feed(eyesOpen)
                capture.focus()
            }
            // Shortening the countdown to one second lets the time-over path run within waitFor's
            // limit.
            capture.dialog!!.secondsRemaining = 1
            waitFor { capture.dialog == null }
            val result = capture.recorder!!.calls.last()
            assertEquals(listOf(false, successType, LivenessStatus.TIME_OVER), listOf(result[0], result[3], result[4]))
        }
    }

    @Test
    fun backPressReportsFailureAndCloses() {
        val capture = Capture()
        val dialog = capture.dialog!!
        dialog.dialog!!.onBackPressed()
        Capture.idle()
        assertNull(capture.dialog)
        // The closed dialog's countdown ends without a second result.
        dialog.secondsRemaining = 1
        // 1.5 s is longer than the one second left, so the countdown has had time to run out.
        Thread.sleep(1500)
        Capture.idle()
        assertEquals(listOf(false, "0.0", "0.0", "failure", LivenessStatus.ON_BACK_PRESSED), capture.recorder!!.calls.single())
    }

    /** Answers the system's permission request as the user would. */
    private fun answerCameraRequest(capture: Capture, result: Int) {
        val request = shadowOf(capture.activity).nextStartedActivityForResult.intent
        // The answer comes back as an activity result carrying the standard permission-name and
        // permission-result extras.
        shadowOf(capture.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        Capture.idle()
    }

    @Test
    fun asksForTheCameraUntilGranted() {
        val capture = Capture()
        val dialog = capture.dialog!!
        val source = dialog.cameraSource()
        shadowOf(capture.activity.application).denyPermissions(Manifest.permission.CAMERA)
        // Camera access is revoked while the dialog is up, and a pause and resume makes it ask
        // again.
        capture.controller.pause().resume()
        Capture.idle()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(capture.activity).lastRequestedPermission.requestedPermissions.toList())

        answerCameraRequest(capture, PackageManager.PERMISSION_DENIED)
        val refusal = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Camera Permission Required", shadowOf(refusal).message)
        // The next answer needs a fresh request, so the positive button must start one; once that
        // request is granted, the dialog holds a different CameraSource.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Capture.idle()
        answerCameraRequest(capture, PackageManager.PERMISSION_GRANTED)
        assertNotSame(source, dialog.cameraSource())
    }

    @Test
    fun cameraThatFailsToStartShowsAMessage() {
        // With no camera at all, CameraSource.start throws IOException. The throw from
        // surfaceCreated is only logged by the preview, and the test expects the
        // camera_start_failed toast once pause and resume have run.
        val capture = Capture(cameraAvailable = false)
        capture.showSurface()
        capture.controller.pause().resume()
        Capture.idle()
        assertEquals(capture.activity.getString(R.string.camera_start_failed), ShadowToast.getTextOfLatestToast())
    }
}
