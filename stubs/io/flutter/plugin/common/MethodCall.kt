// Stand-in for Flutter's MethodCall: a method name and its arguments, a map of named values or
// one plain value, as Dart sends them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * A non-map argument gives null in this stub, whereas Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}
