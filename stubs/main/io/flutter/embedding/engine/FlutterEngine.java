/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: called members
 * only. Channels run over DartMessenger, which routes calls from the Dart side (the console or a
 * test, see com.example.flutterapp.console) to the handlers MainActivity sets, and hands what the
 * platform sends to Dart to the listener registered on it.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.ArrayList;
import java.util.List;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<Object> plugins = new ArrayList<>();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** The plugins GeneratedPluginRegistrant registered. */
    public List<Object> getPlugins() {
        return plugins;
    }
}
