/*
 * Builds MainActivity under Robolectric from a launch or VIEW intent, installs the host
 * verification states first, and plays the Dart end of the activity's channels. Each method call
 * or event the host sends toward Dart is appended to toDart as text. call sends a method call as
 * Dart would, drains the main looper and returns the reply as text. runStarted runs the activity
 * the host started last.
 */
package com.example.flutterapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.example.flutterapp.console.DomainVerificationStandIn
import io.flutter.plugin.common.DartMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Launches MainActivity as Flutter would and plays the Dart side of its channels. */
class HostHarness(link: String? = null, hostStates: Map<String, Int> = mapOf("www.extra.com" to 2)) {
    /**
     * Never cleared, so a test indexes it across every call it made on this harness.
     */
    val toDart = mutableListOf<String>()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        // Installed before setup() below creates the activity. With state 0, the prompt test
        // expects the settings screen to have started by then.
        DomainVerificationStandIn.install(hostStates)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Without a link the intent carries no action or data.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity.flutterEngine.dartExecutor.messenger().setDartListener(object : DartMessenger.DartListener {
            override fun onInvokeMethod(channel: String, method: String, arguments: Any?) {
                toDart.add("$method $arguments")
            }

            override fun onEvent(channel: String, success: Boolean, value: Any?, errorCode: String?, errorMessage: String?) {
                // A failed event keeps only its code, e.g. "event error UNAVAILABLE".
                toDart.add(if (success) "event $value" else "event error $errorCode")
            }
        })
    }

    /** Calls [method] on [channel] from Dart; the reply, or "no reply". */
    fun call(channel: String, method: String, arguments: Any? = null): String {
        // Stays "no reply" when the handler does not answer before the looper is drained, for
        // instance a scan whose result later reaches toDart.
        var reply = "no reply"
        activity.flutterEngine.dartExecutor.messenger().callFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Runs the tasks posted to the main looper, so replies and messages they send land before
        // the result is read.
        ShadowLooper.idleMainLooper()
        return reply
    }

    /** Runs the activity the host started last, as Android would, and returns it. */
    fun <T : Activity> runStarted(type: Class<T>): T {
        // Looks in the activity's list first, then the application's. Each read takes the intent
        // off its list.
        val started = shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(started?.component?.className == type.name) { "started $started" }
        // Built from the started intent so its extras reach the new activity.
        return Robolectric.buildActivity(type, started).setup().get()
    }
}
