/*
 * Checks the valify channel. scan_nid starts OCRHostActivity and face_match starts
 * HostLivenessActivity. Once runStarted runs that screen, its result reaches Dart as a valifyData
 * or valifyResponse message holding JSON text. OCRHostActivity.putCard sets the card the scan
 * returns, and noCard clears it after each test. A failed scan, an empty token or a language that
 * is not accepted reaches Dart as the text null.
 */
package com.example.flutterapp

import me.vidv.vidvlivenesssdk.HostLivenessActivity
import me.vidv.vidvocrsdk.OCRHostActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives Bitmap real pixel storage under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ValifyChannelTest {
    private val valify = "com.example.flutterapp/valify"

    @After
    fun noCard() = OCRHostActivity.putCard(null)

    @Test
    fun scanNidSendsTheCardToDartAndAFailureAsNull() {
        val host = HostHarness()
        OCRHostActivity.putCard(JSONObject("""{"firstName":"Mona","age":"31","expired":false,"frontConfidence":0.97,"backImage":"Ymlu"}"""))
        // The call is answered only through toDart, after the started screen runs.
        assertEquals("no reply", host.call(valify, "scan_nid", mapOf("language" to "en", "token" to "t")))
        host.runStarted(OCRHostActivity::class.java)
        val data = JSONObject(host.toDart.single().removePrefix("valifyData "))
        assertEquals("Mona", data.getString("firstName"))
        assertEquals("31", data.getString("age"))
        assertFalse(data.getBoolean("expired"))
        assertEquals(0.97, data.getDouble("frontConfidence"), 0.0)
        // A confidence missing from the card arrives as 0.0, while a missing text field such as
        // fullName is left out.
        assertEquals(0.0, data.getDouble("backConfidence"), 0.0)
        assertEquals("Ymlu", data.getString("backImage"))
        assertFalse(data.has("fullName"))

        OCRHostActivity.putCard(null)
        host.call(valify, "scan_nid", mapOf("language" to "en", "token" to "t"))
        host.runStarted(OCRHostActivity::class.java)
        // An empty token answers null at once, and the assertion after it shows no screen was
        // started for it.
        host.call(valify, "scan_nid", mapOf("language" to "en", "token" to ""))
        assertEquals(listOf("valifyData null", "valifyData null"), host.toDart.drop(1))
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }

    @Test
    fun faceMatchSendsTheLivenessResultAndABadLanguageAsNull() {
        val host = HostHarness()
        host.call(valify, "face_match", mapOf("language" to "ar", "token" to "t"))
        host.runStarted(HostLivenessActivity::class.java)
        val response = JSONObject(host.toDart.single().removePrefix("valifyResponse "))
        assertTrue(response.getBoolean("livenessSuccess"))
        assertFalse(response.getBoolean("facematchSuccess"))
        // Without a reference image there is no face match and no transaction id.
        assertFalse(response.has("facematchTransactionID"))
        assertTrue(response.getString("capturedImage").isNotEmpty())

        // "ar" is accepted above; "fr" is not.
        host.call(valify, "face_match", mapOf("language" to "fr", "token" to "t"))
        assertEquals("valifyResponse null", host.toDart[1])
        assertNull(shadowOf(host.activity).nextStartedActivity)
        assertEquals("notImplemented", host.call(valify, "other", mapOf<String, Any>()))
    }
}
