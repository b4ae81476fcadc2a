/*
 * Checks ProximityPlugin's event stream on proximity_sensor. Dart's listen starts the stream, each
 * reported distance becomes one event in received, and cancel stops it. listen fails when the
 * device has no proximity sensor. The plugin is attached only to the engine, with no activity.
 */
package proximity.plugin

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import io.flutter.plugin.common.MethodCall
import liveliness.plugin.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ProximityPluginTest {
    private val dart = Dart().also { ProximityPlugin().onAttachedToEngine(it.binding) }
    private val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun send(method: String) = dart.binding.binaryMessenger.sendFromDart("proximity_sensor", MethodCall(method, null)) {}

    private fun report(distance: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), floatArrayOf(distance)).build())

    @Test
    fun streamsNearAndFarUntilCancelled() {
        // The sensor must exist before listen; the second test shows listen throwing without it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        send("listen")
        report(0.5f)
        report(1f)
        send("cancel")
        report(0f)
        // 0.5 is reported as 1 and 1.0 as 0, while the 0 sent after cancel adds no event, so
        // exactly two events arrive.
        assertEquals(listOf("proximity_sensor" to 1, "proximity_sensor" to 0), dart.received)
    }

    @Test
    fun listenWithoutAProximitySensorThrows() {
        // The exception comes straight out of send because the messenger and channel here let it
        // through.
        assertThrows(UnsupportedOperationException::class.java) { send("listen") }
    }
}
