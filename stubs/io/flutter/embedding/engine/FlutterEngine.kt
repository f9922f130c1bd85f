// Stand-in for the Flutter engine (the host that runs the app's Dart side can't be had here): it
// holds only the Dart executor whose messenger carries the method channels' calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}
