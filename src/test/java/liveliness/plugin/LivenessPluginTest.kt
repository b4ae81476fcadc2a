/*
 * Drives LivenessPlugin from the Dart side. Each test gets its own Dart, a set-up activity and a
 * plugin attached to both. The tests then check the method-call replies, the screen that
 * startLiveliness opens, and that image broadcasts reach Dart as processImage calls until the
 * plugin leaves the activity.
 */
package liveliness.plugin

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mirivan.kyc_plugin.FaceDetectionActivity
import com.mirivan.kyc_plugin.Capture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessPluginTest {
    private val dart = Dart()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = dart.attachLiveness(activity)

    @Test
    fun answersPlatformVersionAndNotImplemented() {
        // Success comes back as a one-item list, and an unknown method comes back as null, the
        // notImplemented reply.
        assertEquals(listOf("Android ${Build.VERSION.RELEASE}"), dart.call("liveliness_plugin", "getPlatformVersion"))
        assertNull(dart.call("liveliness_plugin", "somethingElse"))
    }

    @Test
    fun startLivelinessStartsTheCaptureScreenAsANewTask() {
        // A one-item list holding null means success with no result.
        assertEquals(listOf(null), dart.call("liveliness_plugin", "startLiveliness"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(FaceDetectionActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun forwardsLocalBroadcastsToDartUntilDetached() {
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        broadcasts.sendBroadcast(Intent("niyo-liveliness-image").putExtra("dataToSend", "payload"))
        Capture.idle()
        // The broadcast's dataToSend extra arrives as the arguments of a processImage call.
        assertEquals(listOf("processImage" to "payload"), dart.methodCalls())
        plugin.onDetachedFromActivity()
        broadcasts.sendBroadcast(Intent("niyo-liveliness-image").putExtra("dataToSend", "late"))
        Capture.idle()
        // Still one call: the broadcast sent after onDetachedFromActivity is not forwarded.
        assertEquals(1, dart.methodCalls().size)
    }
}
