// Stand-in for the Flutter engine's embedding (FlutterEngine): only its Dart executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Needs no Context, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
