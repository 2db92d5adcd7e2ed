// Stand-in for the Flutter embedding's FlutterEngine (not served by a registry): it holds only the
// DartExecutor, whose messengers carry method calls between the platform and Dart's side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
