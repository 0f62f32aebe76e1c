/*
 * Tests the FCM service together with a ChatHarness built with the test class, so each test gets
 * its own server and SDK. One test feeds pushes to the service and reads the posted notifications
 * from Robolectric's NotificationManager shadow. The other registers a device token after a
 * conversation exists, then audits push provisioning through a separate PubNub client before and
 * after logging out.
 */
package com.dranebex.ui.fcm

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.dranebex.core.DranebexCore
import com.dranebex.ui.ChatHarness
import com.google.firebase.messaging.RemoteMessage
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.enums.PNPushType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KusFcmServiceTest {
    private val chat = ChatHarness()
    private val service = Robolectric.buildService(KusFcmService::class.java).create().get()

    @After
    fun close() = chat.close()

    /**
     * Builds a RemoteMessage from a Bundle, as FCM would deliver it; each pair becomes a data
     * entry next to the sender and message id.
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("from", "sender")
        putString("google.message_id", "m1")
        data.forEach { (key, value) -> putString(key, value) }
    })

    /**
     * Read afresh on each access, so it always reflects the notifications posted so far.
     */
    private val notifications get() = shadowOf(chat.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun aChatPushPostsItsNotificationAndAForeignPushNone() {
        // A push with source "dranebex" posts one notification, whose content intent opens its
        // conversation through openConversationWithId. The push without that source must leave the
        // count at one.
        service.onMessageReceived(push("source" to "dranebex", "conversationId" to "c42", "title" to "Sara", "body" to "Your order ships today"))
        assertEquals(1, notifications.size)
        val content = shadowOf(notifications[0].contentIntent).savedIntent
        assertEquals("c42", content.getStringExtra("openConversationWithId"))
        service.onMessageReceived(push("campaign" to "sale"))
        assertEquals(1, notifications.size)
    }

    @Test
    fun aNewTokenIsRegisteredForTheConversationsAndLoggingOutRemovesIt() {
        chat.open(mapOf("widget_type" to "CHAT_ONLY", "openConversationWithId" to "new1"))
        chat.waitToShow("et_type_message")
        (chat.find("et_type_message") as android.widget.EditText).setText("Hello")
        chat.tap("btn_send_message")
        chat.waitToShow("Hello")
        val pushKey = "push-" + chat.server.orgId
        // The audit client uses keys built from the server's org id, the same keys the SDK is
        // checked to register under.
        val audit = PubNub(PNConfiguration(UserId("audit")).apply { publishKey = pushKey; subscribeKey = pushKey })
        // A lambda, so each call asks PubNub again for the channels the device token is
        // provisioned on.
        val channels = { audit.auditPushChannelProvisions(PNPushType.FCM, "device-token").sync()!!.channels }

        service.onNewToken("device-token")
        chat.waitFor("the token's registration") { channels().isNotEmpty() }
        // The new token must be registered on exactly one channel, "<conversation
        // id>-conversation", and logging out must remove it.
        assertEquals(listOf(chat.server.currentConversationId + "-conversation"), channels())
        DranebexCore.instance.logOut()
        chat.waitFor("the token's removal") { channels().isEmpty() }
        assertTrue(channels().isEmpty())
    }
}
