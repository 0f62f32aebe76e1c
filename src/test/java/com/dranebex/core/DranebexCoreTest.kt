/*
 * Runs the core SDK end to end against a ChatServer started fresh for each test. init sets the SDK
 * up with the server's API key, blocks until the PubNub service reports it is initialised, and
 * registers a listener that pushes every callback into a shared queue. Tests then trigger
 * server-side actions such as agent messages, typing and satisfaction requests, and take the
 * matching event from the queue with next. Alongside, they call the chat, knowledge-base and
 * tracking-token APIs directly. After each test the SDK logs out before the server shuts down, so
 * no session carries into the next test.
 */
package com.dranebex.core

import android.app.Application
import chatserver.ChatServer
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.exception.KusNotInitializedException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DranebexCoreTest {
    /**
     * Started in startServer before every test and shut down in stopServer; init and several
     * assertions read its API key, org name and recorded state.
     */
    private lateinit var server: ChatServer
    /**
     * The listener fills this queue on whatever thread the SDK calls back on, and next drains it
     * on the test thread. Events that next skips are removed, not put back.
     */
    private val events = LinkedBlockingQueue<Any>()

    /** Records what the SDK tells a registered listener. */
    private val listener = object : KusChatListener {
        override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) { events.add(satisfaction) }
        override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) { events.add(typingIndicator) }
        // A conversation end is recorded as the string "ended <id>", so tests wait for it with
        // next<String> and an equality match.
        override fun onConversationEnded(conversation: KusConversation) { events.add("ended ${conversation.id}") }
        override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) { events.add(chatMessage) }
    }

    @Before
    fun startServer() {
        server = ChatServer.start()
    }

    @After
    fun stopServer() {
        // Wrapped in runCatching because instance throws when the SDK was never initialised or the
        // instance was reset, as beforeInitTheInstanceThrows does.
        runCatching { DranebexCore.instance.logOut() }
        server.shutdown()
    }

    private fun init(): DranebexCore {
        val app = RuntimeEnvironment.getApplication() as Application
        // init must report Success(true); anything else fails the test before PubNub is awaited.
        assertEquals(KusResult.Success(true), DranebexCore.init(app, server.apiKey(), DranebexCoreOptions.Builder().setUserLocale(Locale.US).build()))
        val core = DranebexCore.instance
        val deadline = System.currentTimeMillis() + 20_000
        // Realtime events such as agent messages and typing arrive through PubNub, so tests act
        // only once it is up. The loop polls every 50 ms and fails after 20 s.
        while (!KusServiceLocator.pubnubService().isInitialised) {
            assertTrue("PubNub did not start", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        core.kusChatProvider().addChatListener(listener)
        return core
    }

    /**
     * Waits up to 10 s in total, not per event, for the first queued event that is a T and passes
     * match. Every earlier event is consumed and lost, so a later next cannot see it. For example,
     * if a typing indicator is queued before an agent message, next<KusChatMessage> drops the
     * indicator. reified T makes the `is T` check and the type name in the failure message
     * possible.
     */
    private inline fun <reified T> next(match: (T) -> Boolean = { true }): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val left = deadline - System.currentTimeMillis()
            // left is clamped at 0, so once the deadline has passed, poll returns null at once and
            // the test fails with the missing type's name.
            val event = events.poll(maxOf(left, 0), TimeUnit.MILLISECONDS) ?: throw AssertionError("No ${T::class.simpleName} arrived")
            if (event is T && match(event)) return event
        }
    }

    @Test
    fun conversationRunsThroughTheCoreAgainstTheServer() = runBlocking {
        val core = init()
        val chat = core.kusChatProvider()
        assertEquals(DranebexCore.orgName, server.orgName)
        assertEquals(KusChatAvailability.KUS_ONLINE, chat.isChatAvailable().dataOrNull)

        // The cast throws if creation returned an Error, which fails the test at this point.
        val conversation = (chat.createConversation("Order", listOf("Where is my order?")) as KusResult.Success).data
        val sent = chat.sendMessageWithAttachments("It was due Monday", null, emptyList(), conversation.id)
        assertEquals("It was due Monday", sent.dataOrNull?.body)

        server.agentSay("Let me check")
        // Only an agent-direction message is accepted; any other message queued first, such as one
        // in the customer direction, is skipped.
        val reply = next<KusChatMessage> { it.direction == KusChatMessageDirection.AGENT }
        assertEquals("Sara", reply.sentByUser?.displayName)
        val deadline = System.currentTimeMillis() + 5_000
        // The server records a delivery receipt from the SDK for the agent's message; this loop
        // polls for it for up to 5 s.
        while (!server.isDelivered(reply.id)) {
            assertTrue("No delivery receipt", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }

        server.agentTyping()
        // An agent typing on the server reaches the listener with status USER_TYPING_STARTED,
        // while the customer's own typing is sent as CUST_TYPING_STARTED.
        assertEquals(KusTypingStatus.USER_TYPING_STARTED, next<KusTypingIndicator>().status)
        assertEquals(KusResult.Success(true), chat.sendTypingStatus(conversation.id, KusTypingStatus.CUST_TYPING_STARTED))

        val history = chat.fetchChatMessages(conversationId = conversation.id).dataOrNull!!
        // The history is expected oldest first: the opening message given at creation, the
        // customer's follow-up, then the agent's reply.
        assertEquals(listOf("Where is my order?", "It was due Monday", "Let me check"), history.map { (it as KusChatMessage).body })

        assertTrue(chat.endConversation(conversation.id) is KusResult.Success)
        // The test waits for the end event before sending, so the SDK has seen the end. The send
        // must then come back as an Error carrying KusConversationClosedException.
        next<String> { it == "ended ${conversation.id}" }
        val closed = chat.sendMessageWithAttachments("Hello?", null, emptyList(), conversation.id)
        assertTrue((closed as KusResult.Error).exception is KusConversationClosedException)

        val satisfactionId = server.agentCsat()
        val satisfaction = next<KusSatisfaction>()
        assertEquals(satisfactionId, satisfaction.id)
        val rated = chat.submitSatisfactionForm(satisfaction.id, KusSatisfactionNetworkPostBody(rating = 5), conversationId = conversation.id)
        assertTrue(rated is KusResult.Success)
        // Reads back the rating the server stored for that satisfaction id, which checks the
        // submitted body reached it.
        assertEquals(5, server.satisfactionResponse(satisfactionId)!!["rating"].asInt)

        val found = core.kusKbProvider().searchArticles("order", locale = Locale.US).dataOrNull!!
        assertEquals(listOf("Track your order", "Cancel an order"), found.map { it.title })
    }

    @Test
    fun isLoggedInFollowsTheVerifiedTokenAndA401ClearsIt() = runBlocking {
        val core = init()
        assertTrue(core.isLoggedIn(null, null) is KusResult.Error)
        // single() asserts that the server issued exactly one tracking token during init.
        val token = server.tokens.single()
        // The token is still unverified, so no email can match yet.
        assertEquals(KusResult.Success(false), core.isLoggedIn("mona@example.com", null))

        // The server marks the token verified for that email and external id. The repository is
        // then cleared and refilled with a verified copy, so isLoggedIn sees verified values.
        server.verifyCustomer(token, "Mona@Example.com", "ID-7")
        core.kusTrackingTokenRepository().clear()
        core.kusTrackingTokenRepository().saveTrackingToken(com.dranebex.core.models.KusTrackingToken(token, true, "ID-7", "Mona@Example.com"))
        // The email matches despite different letter case.
        assertEquals(KusResult.Success(true), core.isLoggedIn("mona@example.com", null))
        // The external id alone is enough and is also matched without regard to case ("id-7"
        // against "ID-7"), even when the email differs.
        assertEquals(KusResult.Success(true), core.isLoggedIn("someone@else.com", "id-7"))
        assertEquals(KusResult.Success(false), core.isLoggedIn("someone@else.com", "ID-8"))

        // A token the server does not know gets a 401. The failed fetch must return an Error, and
        // the 401 must leave the repository with no token.
        core.kusTrackingTokenRepository().saveTrackingToken(com.dranebex.core.models.KusTrackingToken("unknown-token", true))
        assertTrue(core.kusChatProvider().fetchConversation("nope") is KusResult.Error)
        assertEquals(null, core.kusTrackingTokenRepository().getToken())
    }

    @Test
    fun beforeInitTheInstanceThrows() {
        // Reflection sets the private static INSTANCE to null, putting the SDK back into its
        // never-initialised state; stopServer's runCatching absorbs the throw this causes there.
        val field = DranebexCore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        field.set(null, null)
        try {
            DranebexCore.instance
            throw AssertionError("instance did not throw")
        } catch (expected: KusNotInitializedException) {
            assertFalse(expected.message.isNullOrEmpty())
        }
    }
}
