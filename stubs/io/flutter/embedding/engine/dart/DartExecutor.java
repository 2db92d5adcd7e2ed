// Stand-in for the Flutter embedding's DartExecutor (not served by a registry). It joins two
// messengers: what the platform sends on a channel reaches the handler Dart's side set on it, and
// the other way round. Calls are handed over as MethodCall objects, with no codec in between.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
    private final Side platform = new Side();
    private final Side dart = new Side();

    public DartExecutor() {
        platform.other = dart;
        dart.other = platform;
    }

    /** The platform's messenger, as the app uses it. */
    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** Dart's messenger: the console example plays Dart's part through it. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    private static final class Side implements BinaryMessenger {
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        private Side other;

        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result callback) {
            MethodChannel.MethodCallHandler handler = other.handlers.get(channel);
            MethodChannel.Result result = callback != null ? callback : new MethodChannel.Result() {
                @Override public void success(Object value) { }
                @Override public void error(String code, String message, Object details) { }
                @Override public void notImplemented() { }
            };
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        }
    }
}
