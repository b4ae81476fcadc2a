// Stand-in for the Flutter engine's EventChannel (the engine's Android embedding is not served):
// the Dart side's "listen" and "cancel" calls reach the stream handler, and each event that the
// handler's sink takes is sent to the Dart side.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            { message, reply ->
                val call = message as MethodCall
                if (call.method == "listen") {
                    // Exceptions from onListen reach the caller here; the real channel catches
                    // them and replies with an error.
                    it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event)
                    })
                } else {
                    it.onCancel(call.arguments)
                }
                reply(null)
            }
        })
    }
}
