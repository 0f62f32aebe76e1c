/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: called members
 * only. Channels run over DartMessenger, which routes calls from the Dart side (the console or a
 * test, see com.example.flutterapp.console) to the handlers MainActivity sets, and hands what the
 * platform sends to Dart to the listener registered on it.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.DartMessenger;

public final class DartExecutor implements BinaryMessenger {
    private final DartMessenger messenger = new DartMessenger();

    @Override
    public DartMessenger messenger() {
        return messenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
