/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: called members
 * only. Channels run over DartMessenger, which routes calls from the Dart side (the console or a
 * test, see com.example.flutterapp.console) to the handlers MainActivity sets, and hands what the
 * platform sends to Dart to the listener registered on it.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/** An Activity that makes its FlutterEngine in onCreate and lets the app configure it. */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
