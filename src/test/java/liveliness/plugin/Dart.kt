/*
 * Gives plugin tests one binding whose messenger puts every message a plugin sends to Dart into
 * received. call, methodCalls and attachLiveness all work through that same binding, so a plugin
 * attached here is both driven and watched through one object.
 */
package liveliness.plugin

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.robolectric.RuntimeEnvironment

/** The engine and its Dart side: attaches plugins, sends calls and keeps what Dart receives. */
class Dart {
    val received = mutableListOf<Pair<String, Any?>>()
    val binding = FlutterPlugin.FlutterPluginBinding(
        RuntimeEnvironment.getApplication(), BinaryMessenger { channel, message -> received += channel to message })

    /** Sends a call and gives its reply: a one-item list for success, null for notImplemented. */
    fun call(channel: String, method: String): Any? {
        // If the handler gives no reply before sendFromDart returns, this string comes back; it
        // can't be mistaken for success, which is a list, or notImplemented, which is null.
        var reply: Any? = "no reply"
        binding.binaryMessenger.sendFromDart(channel, MethodCall(method, null)) { reply = it }
        return reply
    }

    /** The method calls that reached Dart on liveliness_plugin. */
    fun methodCalls() = received.filter { it.first == "liveliness_plugin" }
        .map { (it.second as MethodCall).run { method to arguments } }

    fun attachLiveness(activity: Activity) = LivenessPlugin().apply {
        onAttachedToEngine(binding)
        onAttachedToActivity(ActivityPluginBinding(activity))
    }
}
