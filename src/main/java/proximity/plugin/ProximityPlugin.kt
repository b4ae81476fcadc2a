/*
 * Publishes proximity sensor readings to Dart as an event stream on the proximity_sensor channel,
 * with ProximitySensorHandler doing the sensor work.
 */
package proximity.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

class ProximityPlugin : FlutterPlugin {
    private lateinit var channel: EventChannel
    private lateinit var streamHandler: ProximitySensorHandler

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = EventChannel(flutterPluginBinding.binaryMessenger, "proximity_sensor")
        streamHandler = ProximitySensorHandler(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
        channel.setStreamHandler(streamHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setStreamHandler(null)
        // Called directly so the sensor listener is released even if Dart never cancelled the
        // stream.
        streamHandler.onCancel(null)
    }
}
