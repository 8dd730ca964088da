// Stand-in for the Flutter engine's embedding (BinaryMessenger, MethodChannel): a call goes through
// the messenger unencoded.
package io.flutter.plugin.common

/**
 * Flutter's send takes a channel and a ByteBuffer instead.
 */
interface BinaryMessenger {
    fun send(channel: String, method: String, arguments: Any?)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, method, arguments)
}
