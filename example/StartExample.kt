// The start: plays the Flutter engine's part for both plugins under Robolectric and prints what the
// Dart side receives. Run it with: mvn -B -q test -Dtest=StartExample
package example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.fragment.app.DialogFragment
import com.mirivan.kyc_plugin.FaceDetectionActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import liveliness.plugin.LivenessPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import proximity.plugin.ProximityPlugin

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Every message the plugins send towards Dart is printed, with a MethodCall shown as
        // method(arguments) and anything else as it is.
        val messenger = BinaryMessenger { channel, message ->
            println("Dart <- $channel: " + if (message is MethodCall) "${message.method}(${message.arguments})" else message)
        }
        fun call(channel: String, method: String) {
            println("Dart -> $channel: $method")
            // Sends a call with no arguments as Dart would, and prints whatever reply the plugin
            // passes back on the same channel.
            messenger.sendFromDart(channel, MethodCall(method, null)) { println("Dart <- $channel: reply $it") }
        }
        // Runs the main looper's pending tasks so that posted work has finished before the next
        // step prints or reads anything.
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
        val liveness = LivenessPlugin()
        val proximity = ProximityPlugin()
        liveness.onAttachedToEngine(engine)
        proximity.onAttachedToEngine(engine)
        // Only liveness gets an activity, and it is attached before any call that starts a screen.
        liveness.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))

        call("liveliness_plugin", "getPlatformVersion")
        // Asked before the camera permission is granted; the grant below comes only in time for
        // startLiveliness.
        call("liveliness_plugin", "scanDocument")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        call("liveliness_plugin", "startLiveliness")
        // The intent that startLiveliness launched, used to build FaceDetectionActivity as Android
        // would.
        val started = shadowOf(app).nextStartedActivity
        println("Android starts ${started.component?.className}")
        val screen = Robolectric.buildActivity(FaceDetectionActivity::class.java, started).setup().get()
        idle()
        // The dialog is found by its fragment tag; the cast fails if no fragment with that tag is
        // shown.
        val capture = screen.supportFragmentManager.findFragmentByTag("Face Capture") as DialogFragment
        println("The screen shows the capture dialog; the user presses back")
        capture.dialog!!.onBackPressed()
        idle()

        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Added before listen so that the sensor manager has a proximity sensor to offer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        call("proximity_sensor", "listen")
        // Two readings, 0 and 5 cm, are delivered straight to every registered listener.
        for (distance in floatArrayOf(0f, 5f)) {
            println("The sensor reads $distance cm")
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), floatArrayOf(distance)).build())
        }
        call("proximity_sensor", "cancel")

        // Detached in reverse order: the activity first, then both engine bindings.
        liveness.onDetachedFromActivity()
        liveness.onDetachedFromEngine(engine)
        proximity.onDetachedFromEngine(engine)
    }
}
