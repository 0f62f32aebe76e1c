package com.example.flutterapp

import a3.g_2
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Bundle
import com.adjust.sdk.flutter.AdjustSdk
import com.dranebex.ui.Dranebex
import com.dranebex.ui.DranebexOptions
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.Locale
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    private val queueItChannelName = "com.extrastores.extraiphone/queue_it"
    private val channelName: String = "www.extra.com/channel"
    private val eventsName: String = "www.extra.com/events"
    private val chatChannelName = "com.example.flutterapp/chat"
    private val valifyChannelName = "com.example.flutterapp/valify"

    var queueChannel: MethodChannel? = null
        private set
    /**
     * Guards against a second queue while one is running. Every queue callback except f(), and the
     * start-up exception path, clears it so a later "run" can start a queue again.
     */
    private var queueActive = false

    private var initialLink: String? = null
    private var linkReceiver: BroadcastReceiver? = null
    private var chatChannel: MethodChannel? = null

    private var valifyChannel : MethodChannel? = null
    private var nidScanBuilder : pn.f_2.b_2? = null
    private var faceMatchBuilder : gn.h_2.a_2? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val activity: MainActivity = this
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Initialize QueueIt Channel and its call handler
        queueChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, queueItChannelName)
        // The Dart side gets its answer through invokeMethod on this channel, not through result.
        // A queue is started when the token is missing, empty, or older than queueItTimeInterval
        // seconds.
        queueChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "run") {
                val arguments = call.arguments<Map<String, Any>>()!! // Get arguments from the flutter call
                // A missing or non-Boolean value throws here. The same applies to the casts of the
                // four String arguments below.
                val isQueueItEnabled = arguments["isQueueItEnabled"] as Boolean
                if (isQueueItEnabled) {
                    val queueItCustomerID = arguments["queueItCustomerID"] as String
                    val queueItEvent = arguments["queueItEventID"] as String
                    val queueItLayoutName = arguments["queueItLayoutName"] as String
                    val queueItLanguage = arguments["queueItLanguage"] as String
                    if (arguments["queueItToken"] != null) {
                        val queueItToken = arguments["queueItToken"] as String
                        if (queueItToken.isNotEmpty()) {
                            // The token is a millisecond timestamp in decimal text, the same
                            // format the d() callback in startQueueIt sends back. Non-numeric text
                            // throws NumberFormatException.
                            val queueItTokenLong = queueItToken.toLong()
                            val currentTimeMillis = System.currentTimeMillis()
                            val diff = currentTimeMillis - queueItTokenLong // the time in between tokens
                            val queueItTimeInterval = arguments["queueItTimeInterval"] as Int
                            // Widening to Long before multiplying keeps intervals above 2147483
                            // seconds from overflowing Int. Example: an interval of 300 gives
                            // 300000 ms; a token saved 200000 ms ago is not older, so success is
                            // sent without a queue.
                            if (diff > queueItTimeInterval.toLong() * 1000) { // time to show the queueIt (depending on the time provided from flutter)
                                if (!queueActive) {
                                    startQueueIt(
                                        queueItCustomerID,
                                        queueItEvent,
                                        queueItLayoutName,
                                        queueItLanguage
                                    )
                                    queueActive = true
                                }
                            } else { //means the time difference is less than the reuest one, means the token is valid, and no need for queueIt
                                queueChannel?.invokeMethod("didRecieveSuccess", java.util.HashMap<String, Boolean>().apply { this["result"] = true })
                            }

                        } else { //empty token
                            if (!queueActive) {
                                startQueueIt(
                                    queueItCustomerID,
                                    queueItEvent,
                                    queueItLayoutName,
                                    queueItLanguage
                                )
                                queueActive = true
                            }
                        }
                    } else { //no token what so ever
                        if (!queueActive) {
                            startQueueIt(
                                queueItCustomerID,
                                queueItEvent,
                                queueItLayoutName,
                                queueItLanguage
                            )
                            queueActive = true
                        }
                    }
                } else {
                    //means that queue is not active, so no need to show queue it
                    queueChannel?.invokeMethod("didRecieveSuccess", HashMap<String, Boolean>().apply { this["result"] = true })
                }
            } else {
                // Any method other than "run" is reported back to Dart as not implemented.
                result.notImplemented()
            }

        }

        // Initialize Chat Channel and its call handler
        chatChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, chatChannelName)
        chatChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "chat") {
                val language = call.argument<String>("language")
                val kusKeyOrID = call.argument<String>("chatKey")
                val kusBrandId = call.argument<String>("chatBrand")
                val dranebexOptionsBuilder = DranebexOptions.Builder()
                // Any language other than exactly "en" falls through to the Arabic locale.
                val localizedBuilder = if (language == "en") {
                    // A missing "chatBrand" or "chatKey" argument throws at its !! below.
                    DranebexOptions.Builder().setBrandId(kusBrandId!!)
                        .setUserLocale(Locale("en_us"))
                } else {
                    DranebexOptions.Builder().setBrandId(kusBrandId!!)
                        .setUserLocale(Locale("ar"))
                }
                val dranebexOptions: DranebexOptions = localizedBuilder.build()
                // Init runs on every "chat" call and must come before getInstance() on the next
                // line.
                Dranebex.init(application, kusKeyOrID!!, dranebexOptions, EmptyResultCallback)

                // Start the chat conversation
                Dranebex.getInstance().startNewConversation()
                // The reply is the string "kotlin.Unit", not an empty result.
                result.success(Unit.toString())

            } else {
                result.notImplemented()
            }
        }

        // Initialize URL Channel and its call handler
        MethodChannel(flutterEngine.dartExecutor, channelName)
            .setMethodCallHandler { call, result ->
                if (call.method == "initialLink") {
                    // Only a link captured from the launching intent in onCreate is returned.
                    if (initialLink != null) {
                        result.success(initialLink)
                    }
                }
            }

        // Initialize Events Channel and its stream handler
        EventChannel(flutterEngine.dartExecutor, eventsName)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    // The receiver is bound to this sink. onNewIntent calls it directly for each
                    // VIEW intent, so links that arrive while the app is running reach Dart as
                    // stream events.
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        linkReceiver = createLinkReceiver(events)
                    }

                    override fun onCancel(arguments: Any?) {
                        // With the receiver cleared, onNewIntent stops forwarding links.
                        linkReceiver = null
                    }
                }
            )

        // Initialize Valify Channel and its call handler
        valifyChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, valifyChannelName)
        valifyChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "scan_nid") {
                // This holds the method name, not the call arguments. The map is read separately
                // below.
                val arguments = call.method
                g_2.a(arguments)
                val arguments2 = call.arguments<Map<String, Any>>()!! // Get arguments from the flutter call
                val language = arguments2["language"] as String
                val token = arguments2["token"] as String
                // A fresh builder is made on each call and replaces the previous one.
                nidScanBuilder = pn.f_2.b_2()
                nidScanBuilder!!.n("https://valifystage.com")
                nidScanBuilder?.q(language)
                nidScanBuilder?.m(token)
                nidScanBuilder?.o("YOUR_VALIFY_BUNDLE_KEY")
                nidScanBuilder?.r(false)
                nidScanBuilder?.s(false)
                nidScanBuilder?.p(true)
                // The scan outcome is reported to Dart later through handleValifyResult on the
                // "valifyData" method.
                nidScanBuilder?.t(activity, pn.h_2 { sdkResult ->
                    handleValifyResult(sdkResult)
                })
            } else if (call.method == "face_match") {
                val arguments = call.method
                g_2.a(arguments)
                val arguments2 = call.arguments<Map<String, Any>>()!! // Get arguments from the flutter call
                val language = arguments2["language"] as String
                val token = arguments2["token"] as String

                // As with the scan builder, each call replaces the previous face-match builder.
                // The result returns through handleFaceMatchResult.
                faceMatchBuilder = gn.h_2.a_2()
                faceMatchBuilder!!.v("https://valifystage.com")
                faceMatchBuilder?.y(language)
                faceMatchBuilder?.u(token)
                faceMatchBuilder?.w("YOUR_VALIFY_BUNDLE_KEY")
                faceMatchBuilder?.x(byteArrayOf())

                faceMatchBuilder?.C()
                faceMatchBuilder?.z(activity, gn.j_2 { livenessResult ->
                    handleFaceMatchResult(livenessResult)
                })
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Only pn.d_2 produces a JSON payload. pn.e_2, pn.c_2 and pn.a_2 send null, and pn.b_2 sends
     * nothing at all.
     */
    private fun handleValifyResult(sdkResult: pn.i_2) {
        if (sdkResult is pn.d_2) {
            // Nid Data Handling
            val nidData: pn.d_2 = sdkResult
            val clientData = JSONObject()
            // Each field is added only when non-null, so absent fields are left out of the JSON
            // rather than written as null.
            if (nidData.a() != null && nidData.a().c() != null) {
                if (nidData.a().c().j() != null) { //firstName
                    clientData.put("firstName", nidData.a().c().j())
                }
                if (nidData.a().c().n() != null) { //fullName
                    clientData.put("fullName", nidData.a().c().n())
                }
                if (nidData.a().c().v() != null) { //religion
                    clientData.put("religion", nidData.a().c().v())
                }
                if (nidData.a().c().o() != null) { //gender
                    clientData.put("gender", nidData.a().c().o())
                }
                if (nidData.a().c().g() != null) { //dateOfBirth
                    clientData.put("dateOfBirth", nidData.a().c().g())
                }
                if (nidData.a().c().a() != null) { //age
                    clientData.put("age", nidData.a().c().a())
                }
                if (nidData.a().c().r() != null) { //maritalStatus
                    clientData.put("maritalStatus", nidData.a().c().r())
                }
                if (nidData.a().c().q() != null) { //husbandName
                    clientData.put("husbandName", nidData.a().c().q())
                }
                if (nidData.a().c().y() != null) { //street
                    clientData.put("street", nidData.a().c().y())
                }
                if (nidData.a().c().e() != null) { //birthGovernorate
                    clientData.put("birthGovernorate", nidData.a().c().e())
                }
                if (nidData.a().c().s() != null) { //policeStation
                    clientData.put("policeStation", nidData.a().c().s())
                }
                if (nidData.a().c().p() != null) { //governorate
                    clientData.put("governorate", nidData.a().c().p())
                }
                if (nidData.a().c().t() != null) { //profession
                    clientData.put("profession", nidData.a().c().t())
                }
                if (nidData.a().c().u() != null) { //releaseDate
                    clientData.put("releaseDate", nidData.a().c().u())
                }
                if (nidData.a().c().i() != null) { //expiryDate
                    clientData.put("expiryDate", nidData.a().c().i())
                }
                if (nidData.a().c().h() != null) { //expired
                    clientData.put("expired", nidData.a().c().h())
                }
                if (nidData.a().c().x() != null) { //serialNumber
                    clientData.put("serialNumber", nidData.a().c().x())
                }
                if (nidData.a().c().m() != null) { //frontNid
                    clientData.put("frontNid", nidData.a().c().m())
                }
                if (nidData.a().c().d() != null) { //backNid
                    clientData.put("backNid", nidData.a().c().d())
                }
                if (nidData.a().c().l() != null) { //frontDataValidity
                    clientData.put("frontDataValidity", nidData.a().c().l())
                }
                if (nidData.a().c().c() != null) { //backDataValidity
                    clientData.put("backDataValidity", nidData.a().c().c())
                }
                // These two confidence values are written without the null check the other fields
                // get.
                clientData.put("frontConfidence", nidData.a().c().k())
                clientData.put("backConfidence", nidData.a().c().b())
                if (nidData.a().c().w() != null) { //isRootOfTrustCompatible
                    clientData.put("isRootOfTrustCompatible", nidData.a().c().w())
                }
                if (nidData.a().c().A() != null) { //transactionIdFront
                    clientData.put("transactionIdFront", nidData.a().c().A())
                }
                if (nidData.a().c().z() != null) { //transactionIdBack
                    clientData.put("transactionIdBack", nidData.a().c().z())
                }
                if (nidData.a().c().f() != null) { //combinationID
                    clientData.put("combinationID", nidData.a().c().f())
                }
                if (nidData.a().a() != null) { //frontImage, backImage
                    if (nidData.a().a().b() != null) {
                        clientData.put("frontImage", nidData.a().a().b())
                    }
                    if (nidData.a().a().a() != null) {
                        clientData.put("backImage", nidData.a().a().a())
                    }
                }
            }
            // If a() or c() was null, this still sends "{}" rather than null.
            valifyChannel?.invokeMethod("valifyData", clientData.toString())
        } else if (sdkResult is pn.b_2) {
            // No response is sent for this result
        } else if (sdkResult is pn.e_2) {
            valifyChannel?.invokeMethod("valifyData", null)
        } else if (sdkResult is pn.c_2) {
            valifyChannel?.invokeMethod("valifyData", null)
        } else if (sdkResult is pn.a_2) {
            valifyChannel?.invokeMethod("valifyData", null)
        }
    }

    /**
     * Only gn.d_2 produces a JSON payload. gn.a_2, gn.c_2 and gn.e_2 send null, and gn.b_2 sends
     * nothing.
     */
    private fun handleFaceMatchResult(result: gn.k_2) {
        if (result is gn.d_2) {
            val faceMatchResult: gn.d_2 = result
            val clientData = JSONObject()
            if (faceMatchResult.a != null) {
                if (faceMatchResult.a.c() != null) {
                    clientData.put("facematchTransactionID", faceMatchResult.a.c())
                }
                if (faceMatchResult.a.b() != null) {
                    clientData.put("facematchSuccess", faceMatchResult.a.b())
                }
                if (faceMatchResult.a.d() != null) {
                    clientData.put("livenessSuccess", faceMatchResult.a.d())
                }
                if (faceMatchResult.a.a() != null) {
                    clientData.put("capturedImage", faceMatchResult.a.a())
                }
            }
            // If a is null, Dart receives "{}" here.
            valifyChannel?.invokeMethod("valifyResponse", clientData.toString())
        } else if (result is gn.a_2) {
            valifyChannel?.invokeMethod("valifyResponse", null)
        } else if (result is gn.c_2) {
            valifyChannel?.invokeMethod("valifyResponse", null)
        } else if (result is gn.e_2) {
            valifyChannel?.invokeMethod("valifyResponse", null)
        } else if (result is gn.b_2) {
            // No response is sent for this result
        }
    }

    /**
     * A null data string becomes an "UNAVAILABLE" error event, so the Dart listener always hears
     * of the intent.
     */
    fun createLinkReceiver(events: EventChannel.EventSink): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val dataString = intent.dataString
                if (dataString == null) {
                    events.error("UNAVAILABLE", "Link unavailable", null)
                } else {
                    events.success(dataString)
                }
            }
        }
    }

    /**
     * Every outcome callback clears queueActive before notifying Dart, so a failed or finished
     * queue never blocks the next run.
     */
    private fun startQueueIt(customerId: String, eventId: String, layoutName: String?, language: String?) {
        val queueITEngine = bh.f_2(this@MainActivity, customerId, eventId, layoutName, language, object : bh.h_2() {
            override fun a(reason: bh.a_2?, message: String?) {
                queueActive = false
                // A null message is sent as an empty string, so errorMessage is always a String.
                queueChannel?.invokeMethod("didRecieveError", HashMap<String, Any?>().apply {
                    this["result"] = false
                    this["errorMessage"] = message ?: ""
                }
                )
            }

            override fun b() {
                queueActive = false
                queueChannel?.invokeMethod("didRecieveSuccess", HashMap<String, Boolean>().apply { this["result"] = true })
            }

            override fun c() {
                queueActive = false
                queueChannel?.invokeMethod("didRecieveSuccess", java.util.HashMap<String, Boolean>().apply { this["result"] = true })
            }

            override fun d(queuePassedInfo: bh.i_2) {
                queueActive = false
                queueChannel?.invokeMethod("didRecieveSuccessWithToken", java.util.HashMap<String, Any>().apply {
                    this["result"] = true
                    // The current time becomes the token. A later run compares it against
                    // queueItTimeInterval to skip the queue.
                    this["token"] = System.currentTimeMillis().toString()
                })
            }

            override fun e() {
                queueActive = false
            }

            override fun f() {
            }
        })
        // If starting the engine throws bh.g_2, the user is let through as a success instead of
        // being held.
        try {
            queueITEngine.I(this@MainActivity)
        } catch (e: bh.g_2) {
            queueActive = false
            queueChannel?.invokeMethod("didRecieveSuccess", java.util.HashMap<String, Boolean>().apply { this["result"] = true })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val data = intent.data
        // Kept so the "initialLink" call can return the link that launched the activity.
        initialLink = intent.data?.toString()
        // Adjust is given the same launch URI, which may be null when there is no link.
        AdjustSdk.appWillOpenUrl(data, this)

        // DomainVerificationManager exists only from Android 12 (API 31).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val manager = getSystemService(DomainVerificationManager::class.java).getDomainVerificationUserState(packageName)
            val selectedDomains: MutableMap<String, Int?>? = if (manager != null && manager.hostToStateMap != null)
                manager.hostToStateMap?.filter { it.value == DomainVerificationUserState.DOMAIN_STATE_SELECTED }?.toMutableMap() else null
            val verifiedDomains: MutableMap<String, Int?>? = manager?.hostToStateMap?.filter { it.value == DomainVerificationUserState.DOMAIN_STATE_VERIFIED }?.toMutableMap()
            val neverVerifiedDomains: MutableMap<String, Int?>? = manager?.hostToStateMap?.filter { it.value == DomainVerificationUserState.DOMAIN_STATE_NONE }?.toMutableMap()

            // The method returns early when the state is unavailable or when any domain is
            // selected or verified. Example: one host VERIFIED returns here, while all hosts NONE
            // open the settings screen.
            if (selectedDomains == null || !selectedDomains.isEmpty() || verifiedDomains == null || !verifiedDomains.isEmpty()) return
            // The "package:" URI opens this app's own open-by-default page.
            startActivity(Intent(android.provider.Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, android.net.Uri.parse("package:" + packageName)))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val data = intent.data

        // If the activity already exists, the calling URL 
        // does not go through onCreate, but here instead
        if (intent.action === "android.intent.action.VIEW" && linkReceiver != null) {
            // The new intent goes straight to the Dart event stream through the receiver's
            // onReceive.
            linkReceiver!!.onReceive(this.applicationContext, intent)
        }

        // Adjust is told about every new intent, not only VIEW intents, matching onCreate.
        AdjustSdk.appWillOpenUrl(data, this)
    }
}
