/*
 * Hosts the SDK against a freshly started ChatServer for UI tests and drives the KusMainActivity
 * screens it opens. Construction starts the server, lets the caller change it through configure,
 * initialises the SDK, and by default waits for PubNub. Tests then open a screen, look views up by
 * resource entry name or by exact text with find, shows and count, act with tap, and wait with
 * waitFor, which keeps the main looper turning. close finishes the screen, logs out and stops the
 * server, in that order.
 */
package com.dranebex.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chatserver.ChatServer
import com.dranebex.core.DranebexCore
import com.dranebex.core.KusServiceLocator
import com.dranebex.ui.activities.KusMainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A host app with the SDK initialised against the chat server stand-in, and the screens it opens. */
internal class ChatHarness(waitForPubnub: Boolean = true, configure: (ChatServer) -> Unit = {}) {
    // configure runs before Dranebex.init, so settings it changes on the server are the ones the
    // SDK receives.
    val server: ChatServer = ChatServer.start().also(configure)
    val app = RuntimeEnvironment.getApplication() as Application
    // Set by open, or assigned by a test that builds the activity from an intent of its own; root
    // and close read it.
    var screen: ActivityController<KusMainActivity>? = null

    init {
        Dranebex.init(app, server.apiKey(), DranebexOptions.Builder().build()) {}
        if (waitForPubnub) waitFor("PubNub to start") { KusServiceLocator.pubnubService().isInitialised }
    }

    fun open(extras: Map<String, String>): KusMainActivity {
        val intent = Intent(app, KusMainActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        screen = Robolectric.buildActivity(KusMainActivity::class.java, intent).setup()
        return screen!!.get()
    }

    /** Runs the main looper (and lets background work run) until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Each round idles the main looper, checks done, then sleeps 20 ms of real time so
        // background work can progress. The wait fails after 15 s.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    // A showing dialog is searched instead of the activity, so while one is up, find and count see
    // only the dialog's views.
    private val root: View?
        get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: screen?.get()?.window?.decorView

    /** A shown view whose id name or text is [key]. */
    fun find(key: String, view: View? = root): View? {
        // The search is depth-first and returns the first match in child order; a hidden view
        // skips its whole subtree. For example, "btn_send_message" matches by id entry name, and
        // "Yes" matches a TextView whose text is exactly that. Entry-name lookup is wrapped in
        // runCatching because some ids have no resource name.
        if (view == null || !view.isShown) return null
        val idName = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (idName == key || (view as? TextView)?.text?.toString() == key) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(key, view.getChildAt(i))?.let { return it }
        return null
    }

    fun shows(key: String) = find(key) != null

    /** How many shown views have a text that [matches]. */
    fun count(view: View? = root, matches: (String) -> Boolean): Int = when {
        view == null || !view.isShown -> 0
        (view as? TextView)?.text?.toString()?.let(matches) == true -> 1
        view is ViewGroup -> (0 until view.childCount).sumOf { count(view.getChildAt(it), matches) }
        else -> 0
    }

    fun waitToShow(key: String) = waitFor("\"$key\" to show") { shows(key) }

    fun tap(key: String) {
        waitToShow(key)
        var view = find(key)!!
        // The matched view is often a label inside a clickable row, so the loop climbs to the
        // nearest clickable ancestor. If none is clickable, it clicks the topmost view it reaches.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        // Runs what the click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper()
    }

    fun close() {
        screen?.get()?.finish()
        // runCatching absorbs the throw from instance when the SDK is no longer initialised.
        runCatching { DranebexCore.instance.logOut() }
        server.shutdown()
    }

}
