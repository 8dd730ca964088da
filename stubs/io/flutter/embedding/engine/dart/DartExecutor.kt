// Stand-in for the Flutter engine's embedding (DartExecutor): its messenger has no Dart side here,
// so each channel call goes to Logcat under the tag "FlutterChannel".
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger

/**
 * binaryMessenger returns the executor itself, not a separate messenger.
 */
class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, method: String, arguments: Any?) {
        Log.i("FlutterChannel", "$channel $method $arguments")
    }
}
