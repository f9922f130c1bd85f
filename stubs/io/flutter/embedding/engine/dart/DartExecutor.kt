// Stand-in for Flutter's Dart executor: only its binary messenger, where whoever plays Dart sends
// and receives the method channels' calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
