/*
 * Bridges a Flutter app to native Android features over named method and event channels: a
 * waiting-room queue, a support chat, ID-card scanning and face matching, and deep links. Dart
 * calls arrive through handlers registered in configureFlutterEngine, and results go back to Dart
 * mostly through invokeMethod on the same channel. The helper methods only reply to Dart and do
 * not return values. The queue handlers share the queueActive flag with startQueueIt's listener.
 * onCreate captures the launch link, the "initialLink" call returns it later, and onNewIntent
 * forwards later links to the receiver created when Dart listens on the events channel.
 */
package com.example.flutterapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Bundle
import com.adjust.sdk.flutter.AdjustSdk
import com.dranebex.ui.Dranebex
import com.dranebex.ui.DranebexOptions
import com.queue_it.androidsdk.Error
import com.queue_it.androidsdk.QueueITEngine
import com.queue_it.androidsdk.QueueITException
import com.queue_it.androidsdk.QueueListener
import com.queue_it.androidsdk.QueuePassedInfo
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.Locale
import liveness.ErrorDetail
import liveness.Failure
import liveness.LivenessListener
import liveness.LivenessSession
import liveness.MessagedOutcomeFailure
import liveness.OutcomeFailure
import liveness.ResultFailure
import liveness.StateFailure
import ocr.sdk.CodedError
import ocr.sdk.DataError
import ocr.sdk.ErrorListener
import ocr.sdk.NamedError
import ocr.sdk.OcrConfig
import ocr.sdk.SdkError
import ocr.sdk.SdkResponse
import ocr.sdk.SessionError
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Each channel name must match the name used on the Dart side exactly, or the calls on that
     * channel never reach these handlers.
     */
    private val queueItChannelName = "com.extrastores.extraiphone/queue_it"
    private val channelName: String = "www.extra.com/channel"
    private val eventsName: String = "www.extra.com/events"
    private val chatChannelName = "com.example.flutterapp/chat"
    private val valifyChannelName = "com.example.flutterapp/valify"

    /**
     * Other classes can read this channel, but only configureFlutterEngine assigns it. The queue
     * listener callbacks report through it.
     */
    var queueChannel: MethodChannel? = null
        private set
    /**
     * Guards against a second queue while one is running. Every queue callback except
     * onQueueViewWillOpen(), and the
     * start-up exception path, clears it so a later "run" can start a queue again.
     */
    private var queueActive = false

    /**
     * Set once in onCreate from the launching intent and never updated by onNewIntent, so it
     * always holds the first link or null.
     */
    private var initialLink: String? = null
    /**
     * Exists only while Dart listens on the events channel. It is never registered with the
     * system; onNewIntent calls its onReceive directly.
     */
    private var linkReceiver: BroadcastReceiver? = null
    private var chatChannel: MethodChannel? = null

    private var valifyChannel : MethodChannel? = null
    /**
     * Each "scan_nid" and "face_match" call replaces these builders with fresh ones, so a new call
     * drops the previous configuration.
     */
    private var nidScanBuilder : OcrConfig.Builder? = null
    private var faceMatchBuilder : LivenessSession.Builder? = null

    /**
     * Registers every channel handler once per engine. The handlers capture the activity, so their
     * callbacks reach this instance's fields.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Initialize QueueIt Channel and its call handler
        queueChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, queueItChannelName)
        // A "run" call reports its outcome through later invokeMethod calls on queueChannel, not
        // through result. Any other method name is answered with notImplemented.
        queueChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "run") {
                // The `!!` and the casts below throw if Dart omits an argument or sends a wrong
                // type. isQueueItEnabled must always be present, even when it is false.
                val arguments = call.arguments<Map<String, Any>>()!! // Get arguments from the flutter call
                val isQueueItEnabled = arguments["isQueueItEnabled"] as Boolean
                if (isQueueItEnabled) {
                    val queueItCustomerID = arguments["queueItCustomerID"] as String
                    val queueItEvent = arguments["queueItEventID"] as String
                    val queueItLayoutName = arguments["queueItLayoutName"] as String
                    val queueItLanguage = arguments["queueItLanguage"] as String
                    // The null check comes before the cast, so a missing token falls through to
                    // the last branch and starts a queue instead of failing on the cast.
                    if (arguments["queueItToken"] != null) {
                        val queueItToken = arguments["queueItToken"] as String
                        if (queueItToken.isNotEmpty()) {
                            // The token is a millisecond timestamp in decimal text, the same
                            // format the onQueuePassed() callback in startQueueIt sends back. Non-numeric text
                            // throws NumberFormatException.
                            val queueItTokenLong = queueItToken.toLong()
                            val currentTimeMillis = System.currentTimeMillis()
                            // Worked example: a token of 1,000,000 with the clock at 1,030,000
                            // gives a diff of 30,000 ms. With an interval of 20 seconds (20,000
                            // ms) the token is stale, so the queue is shown. With 40 seconds it is
                            // still fresh, and success is sent at once.
                            val diff = currentTimeMillis - queueItTokenLong // the time in between tokens
                            // The interval is read only on the non-empty-token path and counts
                            // seconds. Widening it to Long before the * 1000 keeps large values
                            // from overflowing Int.
                            val queueItTimeInterval = arguments["queueItTimeInterval"] as Int
                            if (diff > queueItTimeInterval.toLong() * 1000) { // time to show the queueIt (depending on the time provided from flutter)
                                // While a queue is already running, a repeat "run" does nothing.
                                // The running queue's listener then reports the outcome.
                                if (!queueActive) {
                                    startQueueIt(
                                        queueItCustomerID,
                                        queueItEvent,
                                        queueItLayoutName,
                                        queueItLanguage
                                    )
                                }
                            } else { //means the time difference is less than the reuest one, means the token is valid, and no need for queueIt
                                // A fresh token skips the queue entirely. Dart gets the same
                                // didRecieveSuccess message it would get if the queue were
                                // disabled.
                                queueChannel?.invokeMethod("didRecieveSuccess", HashMap<String, Boolean>().apply { this["result"] = true })
                            }

                        } else { //empty token
                            if (!queueActive) {
                                startQueueIt(
                                    queueItCustomerID,
                                    queueItEvent,
                                    queueItLayoutName,
                                    queueItLanguage
                                )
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
                        }
                    }
                } else {
                    //means that queue is not active, so no need to show queue it
                    queueChannel?.invokeMethod("didRecieveSuccess", HashMap<String, Boolean>().apply { this["result"] = true })
                }
            } else {
                result.notImplemented()
            }

        }

        // Initialize Chat Channel and its call handler
        chatChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, chatChannelName)
        // Each "chat" call initialises the chat SDK again with the brand and key it was given,
        // then opens a new conversation.
        chatChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "chat") {
                val language = call.argument<String>("language")
                val kusKeyOrID = call.argument<String>("chatKey")
                val kusBrandId = call.argument<String>("chatBrand")
                // Only the exact value "en" selects US English. Any other value, including a
                // missing language, falls to Arabic.
                val localizedBuilder = if (language == "en") {
                    // The `!!` here and on the key below throw if Dart leaves out chatBrand or
                    // chatKey.
                    DranebexOptions.Builder().setBrandId(kusBrandId!!)
                        .setUserLocale(Locale("en", "US"))
                } else {
                    DranebexOptions.Builder().setBrandId(kusBrandId!!)
                        .setUserLocale(Locale("ar"))
                }
                val dranebexOptions: DranebexOptions = localizedBuilder.build()
                // The init outcome goes to EmptyResultCallback and is discarded. The conversation
                // below starts without waiting for it.
                Dranebex.init(application, kusKeyOrID!!, dranebexOptions, EmptyResultCallback)

                // Start the chat conversation
                Dranebex.getInstance().startNewConversation()
                // Unit.toString() is a non-empty string, so Dart receives a string rather than
                // null.
                result.success(Unit.toString())

            } else {
                result.notImplemented()
            }
        }

        // Initialize URL Channel and its call handler
        MethodChannel(flutterEngine.dartExecutor, channelName)
            .setMethodCallHandler { call, result ->
                if (call.method == "initialLink") {
                    // Only a link captured from the launching intent in onCreate is returned;
                    // without one, Dart gets null.
                    result.success(initialLink)
                } else {
                    // "initialLink" is the only method served on this channel.
                    result.notImplemented()
                }
            }

        // Initialize Events Channel and its stream handler
        EventChannel(flutterEngine.dartExecutor, eventsName)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    // Each new listen replaces the receiver, so links go to the latest sink only.
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        linkReceiver = createLinkReceiver(events)
                    }

                    override fun onCancel(arguments: Any?) {
                        // Dropping the receiver makes onNewIntent stop forwarding links until Dart
                        // listens again.
                        linkReceiver = null
                    }
                }
            )

        // Initialize Valify Channel and its call handler
        valifyChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, valifyChannelName)
        // Neither "scan_nid" nor "face_match" replies through result. Their outcomes come back
        // later as "valifyData" or "valifyResponse" calls on valifyChannel.
        valifyChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "scan_nid") {
                val arguments = call.arguments<Map<String, Any>>()!! // Get arguments from the flutter call
                val language = arguments["language"] as String
                val token = arguments["token"] as String
                // The builder is configured for ID scanning with face match and auto capture
                // turned off and liveness turned on, then started against this activity.
                nidScanBuilder = OcrConfig.Builder()
                nidScanBuilder!!.setBaseUrl("https://valifystage.com")
                nidScanBuilder?.setLanguage(language)
                nidScanBuilder?.setAccessToken(token)
                nidScanBuilder?.setBundleKey("YOUR_VALIFY_BUNDLE_KEY")
                nidScanBuilder?.setEnableFaceMatch(false)
                nidScanBuilder?.setEnableAutoCapture(false)
                nidScanBuilder?.setEnableLiveness(true)
                // The SDK delivers its outcome to this listener, which passes it to
                // handleValifyResult.
                nidScanBuilder?.start(this, ErrorListener { sdkResult ->
                    handleValifyResult(sdkResult)
                })
            } else if (call.method == "face_match") {
                val arguments = call.arguments<Map<String, Any>>()!! // Get arguments from the flutter call
                val language = arguments["language"] as String
                val token = arguments["token"] as String

                // The face-match session is built with the same language and token arguments as
                // the scan, and its outcome is routed to handleFaceMatchResult.
                faceMatchBuilder = LivenessSession.Builder()
                faceMatchBuilder!!.setBaseUrl("https://valifystage.com")
                faceMatchBuilder?.setLanguage(language)
                faceMatchBuilder?.setAccessToken(token)
                faceMatchBuilder?.setBundleKey("YOUR_VALIFY_BUNDLE_KEY")
                faceMatchBuilder?.setImage(byteArrayOf())

                faceMatchBuilder?.addStep()
                faceMatchBuilder?.start(this, LivenessListener { livenessResult ->
                    handleFaceMatchResult(livenessResult)
                })
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Only DataError produces a JSON payload. SessionError, CodedError and SdkError send null, and NamedError sends
     * nothing at all.
     */
    private fun handleValifyResult(sdkResult: SdkResponse) {
        // The type checks run in this order, so a result matching more than one type takes the
        // first branch that fits.
        if (sdkResult is DataError) {
            // Nid Data Handling
            val nidData: DataError = sdkResult
            val clientData = JSONObject()
            // Each field is copied only when it is non-null, so Dart must treat every key as
            // optional. The two confidence values below are the exception and are always put.
            if (nidData.getPayload() != null && nidData.getPayload().getNidData() != null) {
                if (nidData.getPayload().getNidData().getFirstName() != null) { //firstName
                    clientData.put("firstName", nidData.getPayload().getNidData().getFirstName())
                }
                if (nidData.getPayload().getNidData().getFullName() != null) { //fullName
                    clientData.put("fullName", nidData.getPayload().getNidData().getFullName())
                }
                if (nidData.getPayload().getNidData().getReligion() != null) { //religion
                    clientData.put("religion", nidData.getPayload().getNidData().getReligion())
                }
                if (nidData.getPayload().getNidData().getGender() != null) { //gender
                    clientData.put("gender", nidData.getPayload().getNidData().getGender())
                }
                if (nidData.getPayload().getNidData().getDateOfBirth() != null) { //dateOfBirth
                    clientData.put("dateOfBirth", nidData.getPayload().getNidData().getDateOfBirth())
                }
                if (nidData.getPayload().getNidData().getAge() != null) { //age
                    clientData.put("age", nidData.getPayload().getNidData().getAge())
                }
                if (nidData.getPayload().getNidData().getMaritalStatus() != null) { //maritalStatus
                    clientData.put("maritalStatus", nidData.getPayload().getNidData().getMaritalStatus())
                }
                if (nidData.getPayload().getNidData().getHusbandName() != null) { //husbandName
                    clientData.put("husbandName", nidData.getPayload().getNidData().getHusbandName())
                }
                if (nidData.getPayload().getNidData().getStreet() != null) { //street
                    clientData.put("street", nidData.getPayload().getNidData().getStreet())
                }
                if (nidData.getPayload().getNidData().getBirthGovernorate() != null) { //birthGovernorate
                    clientData.put("birthGovernorate", nidData.getPayload().getNidData().getBirthGovernorate())
                }
                if (nidData.getPayload().getNidData().getPoliceStation() != null) { //policeStation
                    clientData.put("policeStation", nidData.getPayload().getNidData().getPoliceStation())
                }
                if (nidData.getPayload().getNidData().getGovernorate() != null) { //governorate
                    clientData.put("governorate", nidData.getPayload().getNidData().getGovernorate())
                }
                if (nidData.getPayload().getNidData().getProfession() != null) { //profession
                    clientData.put("profession", nidData.getPayload().getNidData().getProfession())
                }
                if (nidData.getPayload().getNidData().getReleaseDate() != null) { //releaseDate
                    clientData.put("releaseDate", nidData.getPayload().getNidData().getReleaseDate())
                }
                if (nidData.getPayload().getNidData().getExpiryDate() != null) { //expiryDate
                    clientData.put("expiryDate", nidData.getPayload().getNidData().getExpiryDate())
                }
                if (nidData.getPayload().getNidData().getExpired() != null) { //expired
                    clientData.put("expired", nidData.getPayload().getNidData().getExpired())
                }
                if (nidData.getPayload().getNidData().getSerialNumber() != null) { //serialNumber
                    clientData.put("serialNumber", nidData.getPayload().getNidData().getSerialNumber())
                }
                if (nidData.getPayload().getNidData().getFrontNid() != null) { //frontNid
                    clientData.put("frontNid", nidData.getPayload().getNidData().getFrontNid())
                }
                if (nidData.getPayload().getNidData().getBackNid() != null) { //backNid
                    clientData.put("backNid", nidData.getPayload().getNidData().getBackNid())
                }
                if (nidData.getPayload().getNidData().getFrontDataValidity() != null) { //frontDataValidity
                    clientData.put("frontDataValidity", nidData.getPayload().getNidData().getFrontDataValidity())
                }
                if (nidData.getPayload().getNidData().getBackDataValidity() != null) { //backDataValidity
                    clientData.put("backDataValidity", nidData.getPayload().getNidData().getBackDataValidity())
                }
                // These two fields have no null check, unlike the fields around them.
                clientData.put("frontConfidence", nidData.getPayload().getNidData().getFrontConfidence())
                clientData.put("backConfidence", nidData.getPayload().getNidData().getBackConfidence())
                if (nidData.getPayload().getNidData().getIsRootOfTrustCompatible() != null) { //isRootOfTrustCompatible
                    clientData.put("isRootOfTrustCompatible", nidData.getPayload().getNidData().getIsRootOfTrustCompatible())
                }
                if (nidData.getPayload().getNidData().getTransactionIdFront() != null) { //transactionIdFront
                    clientData.put("transactionIdFront", nidData.getPayload().getNidData().getTransactionIdFront())
                }
                if (nidData.getPayload().getNidData().getTransactionIdBack() != null) { //transactionIdBack
                    clientData.put("transactionIdBack", nidData.getPayload().getNidData().getTransactionIdBack())
                }
                if (nidData.getPayload().getNidData().getCombinationID() != null) { //combinationID
                    clientData.put("combinationID", nidData.getPayload().getNidData().getCombinationID())
                }
                // The images sit beside the NID data in the payload, so an image is checked and
                // copied only when the NID data is also present.
                if (nidData.getPayload().getImages() != null) { //frontImage, backImage
                    if (nidData.getPayload().getImages().getFrontImage() != null) {
                        clientData.put("frontImage", nidData.getPayload().getImages().getFrontImage())
                    }
                    if (nidData.getPayload().getImages().getBackImage() != null) {
                        clientData.put("backImage", nidData.getPayload().getImages().getBackImage())
                    }
                }
            }
            // Without a payload or its NID data, this still sends "{}" rather than null.
            valifyChannel?.invokeMethod("valifyData", clientData.toString())
        } else if (sdkResult is NamedError) {
            // No response is sent for this result
        } else if (sdkResult is SessionError) {
            // SessionError, CodedError and SdkError all send null on the same method name, so Dart
            // cannot tell these failures apart.
            valifyChannel?.invokeMethod("valifyData", null)
        } else if (sdkResult is CodedError) {
            valifyChannel?.invokeMethod("valifyData", null)
        } else if (sdkResult is SdkError) {
            valifyChannel?.invokeMethod("valifyData", null)
        }
    }

    /**
     * Only ResultFailure produces a JSON payload. ErrorDetail, OutcomeFailure and MessagedOutcomeFailure send null, and StateFailure sends
     * nothing.
     */
    private fun handleFaceMatchResult(result: Failure) {
        // The face-match result object is read field by field into flat JSON keys. Dart must parse
        // the string it receives.
        if (result is ResultFailure) {
            val faceMatchResult: ResultFailure = result
            val clientData = JSONObject()
            if (faceMatchResult.result != null) {
                // The key is written as "facematchTransactionID", with a capital D, which differs
                // from the getter's spelling.
                if (faceMatchResult.result.getFacematchTransactionId() != null) {
                    clientData.put("facematchTransactionID", faceMatchResult.result.getFacematchTransactionId())
                }
                if (faceMatchResult.result.getFacematchSuccess() != null) {
                    clientData.put("facematchSuccess", faceMatchResult.result.getFacematchSuccess())
                }
                if (faceMatchResult.result.getLivenessSuccess() != null) {
                    clientData.put("livenessSuccess", faceMatchResult.result.getLivenessSuccess())
                }
                if (faceMatchResult.result.getCapturedImage() != null) {
                    clientData.put("capturedImage", faceMatchResult.result.getCapturedImage())
                }
            }
            // Without a result, Dart receives "{}" here.
            valifyChannel?.invokeMethod("valifyResponse", clientData.toString())
        } else if (result is ErrorDetail) {
            // These three failure types all send null, the same as the scan's error cases, but on
            // "valifyResponse" instead of "valifyData".
            valifyChannel?.invokeMethod("valifyResponse", null)
        } else if (result is OutcomeFailure) {
            valifyChannel?.invokeMethod("valifyResponse", null)
        } else if (result is MessagedOutcomeFailure) {
            valifyChannel?.invokeMethod("valifyResponse", null)
        } else if (result is StateFailure) {
            // No response is sent for this result
        }
    }

    /**
     * Turns an intent into an event for Dart. A link becomes a success event carrying the URI
     * string. An intent with no data becomes an "UNAVAILABLE" error event.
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
     * The layout name and language may be null here, even though the "run" handler always passes
     * strings.
     */
    private fun startQueueIt(customerId: String, eventId: String, layoutName: String?, language: String?) {
        // Every terminal callback clears queueActive before replying, so a reply that triggers a
        // new "run" from Dart is not blocked. onUserExited only clears the flag and sends nothing
        // to Dart.
        val queueITEngine = QueueITEngine(this@MainActivity, customerId, eventId, layoutName, language, object : QueueListener() {
            override fun onError(reason: Error?, message: String?) {
                queueActive = false
                // A missing message becomes an empty string, so Dart always gets a String under
                // "errorMessage".
                queueChannel?.invokeMethod("didRecieveError", HashMap<String, Any?>().apply {
                    this["result"] = false
                    this["errorMessage"] = message ?: ""
                }
                )
            }

            override fun onQueueDisabled() {
                queueActive = false
                // A disabled queue and an unavailable service both let the user through with the
                // same success reply as a fresh token.
                queueChannel?.invokeMethod("didRecieveSuccess", HashMap<String, Boolean>().apply { this["result"] = true })
            }

            override fun onQueueItUnavailable() {
                queueActive = false
                queueChannel?.invokeMethod("didRecieveSuccess", HashMap<String, Boolean>().apply { this["result"] = true })
            }

            override fun onQueuePassed(queuePassedInfo: QueuePassedInfo?) {
                queueActive = false
                queueChannel?.invokeMethod("didRecieveSuccessWithToken", HashMap<String, Any>().apply {
                    this["result"] = true
                    // The token is the current time in milliseconds as decimal text. A later "run"
                    // parses it with toLong and compares it with the clock to skip the queue
                    // within the interval.
                    this["token"] = System.currentTimeMillis().toString()
                })
            }

            override fun onUserExited() {
                queueActive = false
            }

            override fun onQueueViewWillOpen() {
            }
        })
        // If starting the engine throws QueueITException, the user is let through as a success instead of
        // being held.
        try {
            // The flag is set before run, so any callback that fires during run and clears it is
            // not overwritten afterwards.
            queueActive = true
            queueITEngine.run(this@MainActivity)
        } catch (e: QueueITException) {
            queueActive = false
            queueChannel?.invokeMethod("didRecieveSuccess", HashMap<String, Boolean>().apply { this["result"] = true })
        }
    }

    /**
     * Captures the launching link before anything else can read initialLink, then hands the same
     * URI, possibly null, to the Adjust SDK.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        initialLink = data?.toString()
        AdjustSdk.appWillOpenUrl(data, this)

        // DomainVerificationManager exists only on API 31 and later. Older devices skip the
        // link-handling check completely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val manager = getSystemService(DomainVerificationManager::class.java).getDomainVerificationUserState(packageName)
            // A null user state gives null maps, and the check below then returns without opening
            // settings.
            val selectedDomains: MutableMap<String, Int?>? = if (manager != null && manager.hostToStateMap != null)
                manager.hostToStateMap?.filter { it.value == DomainVerificationUserState.DOMAIN_STATE_SELECTED }?.toMutableMap() else null
            val verifiedDomains: MutableMap<String, Int?>? = manager?.hostToStateMap?.filter { it.value == DomainVerificationUserState.DOMAIN_STATE_VERIFIED }?.toMutableMap()
            val neverVerifiedDomains: MutableMap<String, Int?>? = manager?.hostToStateMap?.filter { it.value == DomainVerificationUserState.DOMAIN_STATE_NONE }?.toMutableMap()

            // Settings open only when no host is selected and none is verified. Example: a map of
            // {a: NONE, b: NONE} gives two empty filtered maps, so the settings screen opens. Any
            // host that is SELECTED or VERIFIED makes this return.
            if (selectedDomains == null || !selectedDomains.isEmpty() || verifiedDomains == null || !verifiedDomains.isEmpty()) return
            // The "package:" URI points the open-by-default settings screen at this app.
            startActivity(Intent(android.provider.Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, android.net.Uri.parse("package:" + packageName)))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Every new intent's data goes to Adjust below, but only view intents reach Dart, and only
        // while the events channel has a listener.
        val data = intent.data

        // If the activity already exists, the calling URL 
        // does not go through onCreate, but here instead
        if (intent.action === Intent.ACTION_VIEW && linkReceiver != null) {
            // Calls the receiver directly with the application context, so the link reaches Dart
            // through the event sink stored at listen time.
            linkReceiver!!.onReceive(this.applicationContext, intent)
        }

        AdjustSdk.appWillOpenUrl(data, this)
    }
}
