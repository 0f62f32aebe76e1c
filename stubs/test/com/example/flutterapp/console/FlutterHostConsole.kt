/*
 * Stand-in for the Dart side of the app and for the phone: a console that runs MainActivity under
 * Robolectric (the Android host here) and reads commands from the file the system property
 * console.file names. It plays Dart on the channels, delivers links, drives the screens, and acts
 * as the ID card, the camera and the chat agent of the stand-ins in stubs/. Every call the platform
 * makes to Dart, every event and every activity started is printed; README.md lists the commands.
 * Run it as the README says:
 *   mvn -B -q test -Dtest=FlutterHostConsole -Dconsole.file=<commands file>
 */
package com.example.flutterapp.console

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import chatserver.ChatServer
import com.example.flutterapp.MainActivity
import io.flutter.plugin.common.DartMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URLConnection
import me.vidv.vidvocrsdk.OCRHostActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlutterHostConsole {
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private var host: ActivityController<MainActivity>? = null
    private var server: ChatServer? = null
    private val out = StringBuilder()

    private fun print(line: String) {
        println(line)
        out.append(line).append('\n')
    }

    private val current: Activity? get() = screens.lastOrNull()?.get()

    /** The window on top: a showing dialog (or sheet), else the current screen. */
    private val topWindow: View?
        get() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: current?.window?.decorView

    /** Dart's side of the channels: prints what the platform sends. */
    private val dart = object : DartMessenger.DartListener {
        override fun onInvokeMethod(channel: String, method: String, arguments: Any?) =
            print("dart $channel $method ${toJson(arguments)}")

        override fun onEvent(channel: String, success: Boolean, value: Any?, errorCode: String?, errorMessage: String?) =
            print(if (success) "event $channel success ${toJson(value)}" else "event $channel error $errorCode $errorMessage")
    }

    @Test
    fun run() {
        val file = System.getProperty("console.file") ?: return
        // The phone starts with this app's link host verified (`domains` changes it).
        DomainVerificationStandIn.install(mapOf("www.extra.com" to 2))
        installDocumentPicker()
        File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            print("> $line")
            try {
                execute(line)
            } catch (e: Exception) {
                print("failed ${e.javaClass.simpleName}: ${e.message}")
            }
            settle(200)
        }
        server?.shutdown()
    }

    private var attributed = 0

    /** Prints the links handed to the attribution plugin since the last look. */
    private fun printAttribution() {
        val urls = com.adjust.sdk.flutter.AdjustSdk.getOpenedUrls()
        urls.drop(attributed).forEach { print("attribution $it") }
        attributed = urls.size
    }

    /** Lets the main looper and background work run for [millis], then launches started activities. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            ShadowLooper.idleMainLooper()
            launchStarted()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
        printAttribution()
    }

    private fun launchStarted() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric only records the intents an activity starts and never launches them, so the
        // console drains each screen's queue and then the application's, and builds each activity
        // itself. Each nextStartedActivity call removes the intent it returns, so the sequence
        // ends when every queue is empty.
        val started = generateSequence { screens.firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity } ?: app.nextStartedActivity }
        started.forEach { intent ->
            print("started ${intent.component?.className ?: intent.action} data=${intent.data} extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
            if (intent.action == Intent.ACTION_CHOOSER) picking = current?.let { it to intent }
            val className = intent.component?.className ?: return@forEach
            val activityClass = try {
                Class.forName(className).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                // An intent whose class is not on the classpath, such as a chooser or another
                // app's screen, is only printed and never opened, unlike a phone, which would hand
                // it to that app.
                return@forEach
            }
            screens.addLast(Robolectric.buildActivity(activityClass, intent).setup())
            screens.removeAll { it.get().isFinishing && it !== screens.last() }
        }
        // Finished screens on top are dropped so that current points at the screen a user would
        // see; the first screen is always kept.
        while (screens.size > 1 && screens.last().get().isFinishing) screens.removeLast()
    }

    private fun messenger(): DartMessenger =
        host?.get()?.flutterEngine?.dartExecutor?.messenger() ?: throw IllegalStateException("launch first")

    private fun execute(line: String) {
        val words = line.split(Regex("\\s+"), limit = 4)
        when (words[0]) {
            "domains" -> DomainVerificationStandIn.install(words.drop(1).associate { entry ->
                entry.substringBefore('=') to entry.substringAfter('=').toInt()
            })
            "launch" -> {
                val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                if (words.size > 1) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(words[1]))
                val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                host = controller
                screens.clear()
                screens.addLast(controller)
                controller.get().flutterEngine.dartExecutor.messenger().setDartListener(dart)
                print("launched ${intent.data}")
            }
            "call" -> {
                val arguments = words.getOrNull(3)?.let { fromJson(it.replace("\${apiKey}", server?.apiKey() ?: "")) }
                var replied = false
                val result = object : MethodChannel.Result {
                    override fun success(result: Any?) { replied = true; print("success ${toJson(result)}") }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replied = true; print("error $errorCode $errorMessage") }
                    override fun notImplemented() { replied = true; print("notImplemented") }
                }
                // A handler that replies later, off this call, still prints when it does; "no
                // reply" only means nothing answered before callFromDart returned.
                if (!messenger().callFromDart(words[1], words[2], arguments, result)) print("no handler on ${words[1]}")
                else if (!replied) print("no reply")
            }
            "listen" -> if (!messenger().listen(words[1], null)) print("no stream on ${words[1]}")
            "cancel" -> if (!messenger().cancel(words[1], null)) print("no stream on ${words[1]}")
            "intent" -> host!!.newIntent(Intent(Intent.ACTION_VIEW).apply { if (words.size > 1) data = Uri.parse(words[1]) })
            "queue" -> System.setProperty("queueit.outcome", words[1])
            "card" -> OCRHostActivity.putCard(if (words.size > 1) JSONObject(line.substringAfter(' ')) else null)
            "server" -> {
                server = ChatServer.start()
                print("server ${server!!.orgName} apiKey=${server!!.apiKey()}")
            }
            "agent" -> agent(words.drop(1), line)
            "settings" -> JSONObject(line.substringAfter(' ')).let { changes ->
                changes.keys().forEach { key -> server!!.settings.add(key, com.google.gson.JsonParser.parseString(changes.get(key).let { if (it == JSONObject.NULL) "null" else JSONObject.wrap(it).toString().let { v -> if (it is String) JSONObject.quote(it) else v } })) }
            }
            "open" -> {
                val intent = Intent(RuntimeEnvironment.getApplication(), com.dranebex.ui.activities.KusMainActivity::class.java)
                    .putExtra("widget_type", words[1])
                words.getOrNull(2)?.let { intent.putExtra("openConversationWithId", it) }
                screens.addLast(Robolectric.buildActivity(com.dranebex.ui.activities.KusMainActivity::class.java, intent).setup())
            }
            "wait" -> settle(words[1].toLong())
            "views" -> topWindow?.let { dumpViews(it) }
            "tap" -> tap(line.substringAfter(' '))
            "type" -> {
                val view = find(words[1]) as EditText
                view.setText(line.substringAfter(words[1]).trim())
            }
            "enter" -> (find(words[1]) as EditText).let { it.onEditorAction(it.imeOptions and EditorInfo.IME_MASK_ACTION) }
            "network" -> network(words[1] == "on")
            "pick" -> {
                val (activity, request) = picking ?: throw IllegalStateException("no picker open")
                picking = null
                val file = File(words[1]).absoluteFile
                // The phone's table of file types knows the file's (Robolectric's starts empty).
                URLConnection.guessContentTypeFromName(file.name)?.let { shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(file.extension, it) }
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            "back" -> current?.onBackPressed()
            "screen" -> screenshot(words[1])
            else -> print("unknown command ${words[0]}")
        }
    }

    private fun agent(words: List<String>, line: String) {
        val chat = server ?: throw IllegalStateException("no server")
        when (words[0]) {
            "say" -> chat.agentSay(line.substringAfter("say").trim())
            "typing" -> chat.agentTyping()
            "end" -> chat.agentEnd()
            "csat" -> chat.agentCsat()
            "template" -> chat.agentTemplate(words[1])
            else -> print("unknown agent command ${words[0]}")
        }
    }

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID) null else try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null }

    private fun dumpViews(view: View, depth: Int = 0) {
        if (!view.isShown) return
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        if (idName(view) != null || text != null) {
            print("view ${"  ".repeat(depth)}${idName(view) ?: "-"} ${view.javaClass.simpleName}${text?.let { " \"$it\"" } ?: ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dumpViews(view.getChildAt(i), depth + 1)
    }

    private fun find(key: String, view: View? = topWindow): View? {
        if (view == null || !view.isShown) return null
        if (idName(view) == key || (view as? TextView)?.text?.toString() == key) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(key, view.getChildAt(i))?.let { return it }
        return null
    }

    private fun tap(key: String) {
        var view = find(key) ?: throw IllegalArgumentException("no view $key")
        // An item of a list (such as a list dialog's) is clicked through its AdapterView.
        var item = view
        while (item.parent is View && item.parent !is AdapterView<*>) item = item.parent as View
        (item.parent as? AdapterView<*>)?.let { list ->
            val position = list.getPositionForView(item)
            list.performItemClick(item, position, list.getItemIdAtPosition(position))
            return
        }
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
    }

    /** The phone's network: its connectivity callbacks hear the network come or go. */
    private fun network(on: Boolean) {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        // Only the registered callbacks are told, each time about a new network handle; the
        // ConnectivityManager's own reported active network and its capabilities stay as they
        // were, unlike a phone.
        connectivity.networkCallbacks.forEach { if (on) it.onAvailable(network) else it.onLost(network) }
    }

    /** The activity that opened the document picker, and the picker intent it started. */
    private var picking: Pair<Activity, Intent>? = null

    /** The phone's document picker: an app that answers GET_CONTENT (`pick` gives its result). */
    private fun installDocumentPicker() {
        // The picker is only registered with the package manager so that GET_CONTENT resolves; no
        // picker screen ever runs.
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(picker)
            addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_OPENABLE)
                addDataType("*/*")
            })
        }
    }

    private fun screenshot(path: String) {
        val decor = topWindow ?: return
        // Bitmap.createBitmap throws for a width or height of 0, which a window that has not been
        // laid out yet can have.
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print("screen $path ${bitmap.width}x${bitmap.height}")
    }

    private fun fromJson(text: String): Any? = when (val value = org.json.JSONTokener(text).nextValue()) {
        is JSONObject -> value.keys().asSequence().associateWith { key -> unwrap(value.get(key)) }
        else -> unwrap(value)
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> fromJson(value.toString())
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        else -> value
    }

    private fun toJson(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *> -> JSONObject(value).toString()
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        else -> value.toString()
    }
}
