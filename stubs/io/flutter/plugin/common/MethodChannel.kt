// Stand-in for Flutter's MethodChannel: a named channel on the messenger; the handler set here
// answers calls from Dart, and invokeMethod sends the app's calls to Dart.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * This calls toDart at once, on the caller's thread, and drops the call when toDart is unset.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart?.invoke(name, method, arguments)
    }
}
