/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: called members
 * only. Channels run over DartMessenger, which routes calls from the Dart side (the console or a
 * test, see com.example.flutterapp.console) to the handlers MainActivity sets, and hands what the
 * platform sends to Dart to the listener registered on it.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    DartMessenger messenger();
}
