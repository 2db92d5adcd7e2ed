// Stand-in for the Flutter embedding's BinaryMessenger (not served by a registry): one side of a
// channel link, see DartExecutor.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
