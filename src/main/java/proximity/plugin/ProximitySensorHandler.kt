/*
 * Turns proximity sensor readings into a stream of 1 for near and 0 for far. onListen stores the
 * event sink, finds the default proximity sensor and registers this object as its listener. Each
 * onSensorChanged call then pushes one value, and onCancel unregisters the listener. If the device
 * has no such sensor, onListen throws before anything is registered.
 */
package proximity.plugin

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class ProximitySensorHandler(private val applicationContext: Context, private val messenger: BinaryMessenger) : EventChannel.StreamHandler, SensorEventListener {
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var sensorManager: SensorManager
    /**
     * Stays null until registration succeeds, which lets onCancel tell whether sensorManager was
     * ever initialised.
     */
    private var sensor: Sensor? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        sensorManager = applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val maybeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        // Check if the sensor is missing.
        maybeSensor ?: throw UnsupportedOperationException("proximity sensor unavailable")

        sensor = maybeSensor
        // SENSOR_DELAY_NORMAL asks for the slowest standard update rate.
        sensorManager.registerListener(this, maybeSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onCancel(arguments: Any?) {
        // sensor is set only once onListen has set sensorManager.
        if (sensor != null) sensorManager.unregisterListener(this, sensor)
    }

    // SensorEventListener overrides

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Do nothing.
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // The first value is truncated to Int before the test, so 0.5 becomes 0 and counts as
        // near, while 5.0 becomes 5 and counts as far.
        val distance = event?.values?.get(0)?.toInt()
        distance?.let {
            if (distance > 0) {
                // Far.
                eventSink?.success(0)
            } else {
                // Near.
                eventSink?.success(1)
            }
        }
    }
}
