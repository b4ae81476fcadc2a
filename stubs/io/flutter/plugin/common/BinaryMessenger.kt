// Stand-in for the Flutter engine's BinaryMessenger (the engine's Android embedding is not
// served): it carries messages by channel name between the plugins and the Dart side, as objects
// instead of encoded bytes. What a plugin sends reaches toDart.
package io.flutter.plugin.common

class BinaryMessenger(private val toDart: (channel: String, message: Any?) -> Unit) {
    private val handlers = HashMap<String, (message: Any?, reply: (Any?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: ((message: Any?, reply: (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A plugin's message to the Dart side. */
    fun send(channel: String, message: Any?) = toDart(channel, message)

    /** The Dart side's message to the handler set on the channel; an unhandled one replies null. */
    fun sendFromDart(channel: String, message: Any?, reply: (Any?) -> Unit) {
        // Runs the handler at once; the real engine delivers Dart's messages later, on the
        // platform thread.
        handlers[channel]?.invoke(message, reply) ?: reply(null)
    }
}
