// Stand-in for Flutter's binary messenger between the app and Dart. There is no Dart here: whoever
// plays Dart sends calls with callFromDart and gets the app's own calls through toDart.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Receives each call the app makes to Dart: channel, method and arguments. */
    var toDart: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    /** Sends a call from Dart on a channel; a channel with no handler answers not implemented. */
    fun callFromDart(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
