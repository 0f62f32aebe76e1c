/*
 * Checks MainActivity's host features through HostHarness. These are the queue_it channel's run
 * method, with outcomes picked by the queueit.outcome system property; deep links passed to Dart
 * and recorded by AdjustSdk; and the open-by-default settings prompt, chosen by the host's
 * verification state. Results that reach Dart later are read from toDart by position, so the order
 * of calls in each test matters.
 */
package com.example.flutterapp

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.adjust.sdk.flutter.AdjustSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val queue = "com.extrastores.extraiphone/queue_it"

    /**
     * An enabled run with no token and an interval of 300. Tests override single keys with +,
     * whose right-hand pair replaces the key.
     */
    private fun run(token: String? = null, interval: Int = 300) = mapOf(
        "isQueueItEnabled" to true, "queueItCustomerID" to "extra", "queueItEventID" to "sale",
        "queueItLayoutName" to "", "queueItLanguage" to "en", "queueItToken" to token, "queueItTimeInterval" to interval,
    )

    @After
    fun passedByDefault() {
        // Cleared after every test so one test's outcome does not carry into the next.
        System.clearProperty("queueit.outcome")
    }

    @Test
    fun queueGateAnswersDartByItsOutcome() {
        val host = HostHarness()
        // A disabled run gets no direct reply, yet it produces the plain success at toDart[0].
        assertEquals("no reply", host.call(queue, "run", mapOf("isQueueItEnabled" to false)))
        host.call(queue, "run", run(token = System.currentTimeMillis().toString()))
        // With no outcome set, a run with a token answers plain success (toDart[1]), and one
        // without a token answers success with a token (toDart[2]).
        host.call(queue, "run", run())
        assertEquals("didRecieveSuccess {result=true}", host.toDart[0])
        assertEquals("didRecieveSuccess {result=true}", host.toDart[1])
        assertTrue(host.toDart[2].startsWith("didRecieveSuccessWithToken"))

        System.setProperty("queueit.outcome", "error")
        // The error outcome becomes didRecieveError with result false and the message below.
        host.call(queue, "run", run(token = "1"))
        assertEquals("didRecieveError {result=false, errorMessage=The waiting room could not be reached}", host.toDart[3])
        assertEquals("notImplemented", host.call(queue, "other"))
    }

    @Test
    fun aRunningQueueIgnoresRunsAndAThrowingEngineLetsTheNextRunStart() {
        val host = HostHarness()
        // A waiting run stays open, so the second run is ignored and nothing reaches Dart.
        System.setProperty("queueit.outcome", "waiting")
        host.call(queue, "run", run(token = ""))
        host.call(queue, "run", run())
        assertTrue(host.toDart.isEmpty())

        val fresh = HostHarness()
        // The throwing run still answers plain success. The disabled run after it is not ignored
        // and gives a second success.
        System.setProperty("queueit.outcome", "exception")
        fresh.call(queue, "run", run())
        System.setProperty("queueit.outcome", "disabled")
        fresh.call(queue, "run", run())
        assertEquals(listOf("didRecieveSuccess {result=true}", "didRecieveSuccess {result=true}"), fresh.toDart)
    }

    @Test
    fun anEngineRefusingItsArgumentsAnswersAnErrorAndTheNextRunStartsAQueue() {
        val host = HostHarness()
        // A blank customer id is refused in the direct reply, with code "error", and sends nothing
        // to Dart. The next run then starts a queue, and its token success is the only message.
        assertEquals("error error customerId must have a value", host.call(queue, "run", run() + ("queueItCustomerID" to "")))
        host.call(queue, "run", run())
        assertTrue(host.toDart.single().startsWith("didRecieveSuccessWithToken"))
    }

    @Test
    fun linksReachDartAndTheAttribution() {
        // Counted first so that only the URLs this test adds are compared.
        val before = AdjustSdk.getOpenedUrls().size
        val host = HostHarness(link = "https://www.extra.com/product/42")
        assertEquals("success https://www.extra.com/product/42", host.call("www.extra.com/channel", "initialLink"))
        // Listening makes later VIEW intents arrive as events.
        host.activity.flutterEngine.dartExecutor.messenger().listen("www.extra.com/events", null)
        host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.extra.com/cart")))
        // A VIEW intent without data gives an UNAVAILABLE error event and a null URL for the
        // attribution.
        host.controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(listOf("event https://www.extra.com/cart", "event error UNAVAILABLE"), host.toDart)
        assertEquals(
            listOf(Uri.parse("https://www.extra.com/product/42"), Uri.parse("https://www.extra.com/cart"), null),
            AdjustSdk.getOpenedUrls().drop(before),
        )
        val unlinked = HostHarness()
        // Without a launch link, the initial link is null.
        assertEquals("success null", unlinked.call("www.extra.com/channel", "initialLink"))
        assertEquals("notImplemented", unlinked.call("www.extra.com/channel", "other"))
    }

    @Test
    fun withoutAVerifiedOrSelectedHostTheOpenByDefaultSettingsOpen() {
        // State 0 makes the activity open the app's open-by-default settings during launch; state
        // 1 starts nothing.
        val prompted = HostHarness(hostStates = mapOf("www.extra.com" to 0))
        val settings = shadowOf(prompted.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, settings.action)
        assertEquals("package:com.example.flutterapp", settings.dataString)
        assertNull(shadowOf(HostHarness(hostStates = mapOf("www.extra.com" to 1)).activity).nextStartedActivity)
    }
}
